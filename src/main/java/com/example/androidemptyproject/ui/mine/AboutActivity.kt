/*
 * Shows an about screen built on a shared toolbar layout, with a Chinese title and a back action,
 * and a text body made from the installed version name plus fixed descriptive text.
 */
package com.example.androidemptyproject.ui.mine

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.google.android.material.appbar.MaterialToolbar

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_toolbar)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "关于"
        toolbar.setNavigationOnClickListener { finish() }
        // Flags 0 asks only for basic package info; versionName can be null, which the orEmpty
        // call below turns into an empty string.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        // With attachToRoot true, inflate returns the content container rather than the inflated
        // view, so the body lookup searches that whole container.
        layoutInflater.inflate(R.layout.activity_stats, findViewById<ViewGroup>(R.id.content), true)
            .findViewById<TextView>(R.id.body).text = """
                渔路路亚渔获账
                版本 ${versionName.orEmpty()}

                渔路路亚渔获账为偏爱路亚与岸钓记录的钓友而生：觅点记水情线索，现场小记捕捉碎片感受，剪报收纳百科摘抄，口袋清单勾选出钓装备。

                主要能力
                · 觅点与小记：线索、现场感与口袋清单可关联
                · 剪报与百科：混编教程离线阅读与收藏
                · 我的：勋章、阅读足迹与本机数据

                百科内容仅供学习参考，请遵守当地法律法规与禁渔规定。
                问题反馈：
            """.trimIndent()
    }
}
