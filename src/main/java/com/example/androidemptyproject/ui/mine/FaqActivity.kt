/*
 * Shows a static FAQ page. It reuses the shared toolbar layout and the stats layout's body text
 * view, filling that view with fixed question and answer text built in code.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * 常见问题。
 */
class FaqActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = "常见问题"
            setNavigationOnClickListener { finish() }
        }
        val parent = findViewById<ViewGroup>(R.id.content)
        // With attachToRoot true, inflate returns the parent container, not the inflated root. The
        // body lookup below therefore searches the whole content container.
        val view = layoutInflater.inflate(R.layout.activity_stats, parent, true)
        val body = view.findViewById<TextView>(R.id.body)
        // Each question and answer is a separate line, with a blank line between entries. The last
        // line uses append so the text has no trailing newline.
        body.text = buildString {
            appendLine("1. 我的记录会同步吗？")
            appendLine("行程、钓点、收藏与阅读进度默认保存在当前设备，换机前请自行备份重要记录。")
            appendLine()
            appendLine("2. 有没有钓鱼指数与天气？")
            appendLine("暂不提供实时天气与指数；首页「出钓备忘」根据季节、时段与水域给出作钓建议，供出行前参考。")
            appendLine()
            appendLine("3. 没网能看百科吗？")
            appendLine("可以。百科文章与配图可直接阅读，无需额外下载。")
            appendLine()
            appendLine("4. 登录是否必须？")
            append("不必。不登录也能完整使用记录与百科功能；登录用于账号相关能力（若已开通）。")
        }
    }
}
