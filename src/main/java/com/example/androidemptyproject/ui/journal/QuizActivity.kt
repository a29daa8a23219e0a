package com.example.androidemptyproject.ui.journal

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.androidemptyproject.R
import com.example.androidemptyproject.data.local.DailyQuizEntity
import com.example.androidemptyproject.encyclopedia.QuizQuestion
import com.example.androidemptyproject.encyclopedia.QuizRepository
import com.example.androidemptyproject.util.journalRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/** 每日一题：今日题目、作答与结果；每天只记录一次作答。 */
class QuizActivity : AppCompatActivity() {

    private lateinit var optionsBox: LinearLayout
    private lateinit var resultView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quiz)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "每日一题"
        toolbar.setNavigationOnClickListener { finish() }

        // Must run before questionForDay, or there are no questions to pick from.
        QuizRepository.load(this)
        // The same UTC day index as questionForToday; the answer is stored under this day.
        val day = System.currentTimeMillis() / 86_400_000L
        val question = QuizRepository.questionForDay(day)

        findViewById<TextView>(R.id.prompt).text = question.prompt
        optionsBox = findViewById(R.id.options)
        resultView = findViewById(R.id.result)

        question.options.forEachIndexed { index, text ->
            val option = layoutInflater.inflate(R.layout.item_quiz_option, optionsBox, false) as TextView
            option.text = text
            option.setOnClickListener { answer(day, question, index) }
            optionsBox.addView(option)
        }

        // An answer already given today is shown at once, and the options are locked.
        lifecycleScope.launch {
            journalRepository().dailyQuizDao().byDay(day)?.let { showAnswer(question, it) }
        }
    }

    private fun answer(day: Long, question: QuizQuestion, index: Int) {
        lifecycleScope.launch {
            val dao = journalRepository().dailyQuizDao()
            dao.insert(
                DailyQuizEntity(
                    epochDay = day,
                    questionId = question.id,
                    chosenIndex = index,
                    correct = index == question.answerIndex
                )
            )
            // insert ignores a second answer for the same day, so the stored row is read back
            // and shown, whichever option was tapped now.
            dao.byDay(day)?.let { showAnswer(question, it) }
        }
    }

    private fun showAnswer(question: QuizQuestion, record: DailyQuizEntity) {
        for (i in 0 until optionsBox.childCount) {
            val option = optionsBox.getChildAt(i) as TextView
            option.isEnabled = false
            // The right option is marked ✓; a wrong pick is marked ✗.
            when (i) {
                question.answerIndex -> {
                    option.text = "${question.options[i]}  ✓"
                    option.setTextColor(ContextCompat.getColor(this, R.color.brand_primary))
                }
                record.chosenIndex -> {
                    option.text = "${question.options[i]}  ✗"
                    option.setTextColor(ContextCompat.getColor(this, R.color.error))
                }
            }
        }
        val verdict = if (record.correct) {
            "回答正确！"
        } else {
            "回答错误，正确答案是：${question.options[question.answerIndex]}"
        }
        resultView.visibility = View.VISIBLE
        resultView.text = "$verdict\n\n${question.explanation}"
    }
}
