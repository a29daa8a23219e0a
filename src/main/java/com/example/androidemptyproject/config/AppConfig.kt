package com.example.androidemptyproject.config

/**
 * App 对外标识：名称、包名、协议链接等全部集中在此。
 */
object AppConfig {

    /** 应用名称 */
    const val APP_NAME = "渔路路亚渔获账"

    /** 包名 */
    const val PACKAGE_NAME = "com.yulu.huozhanfishingpad"

    /** 用户协议 URL */
    const val USER_AGREEMENT_URL = "https://app.publisher.example/agreement/AGREEMENT_ID/user"

    /** 隐私政策 URL */
    const val PRIVACY_POLICY_URL = "https://app.publisher.example/agreement/AGREEMENT_ID/privacy"

    /** 商务合作联系链接 */
    const val BUSINESS_COOPERATION_URL = "https://app.publisher.example/business"

    /** 关于我们页面链接 */
    const val ABOUT_US_URL = "https://app.publisher.example/about"

    /** 联系邮箱 */
    const val CONTACT_EMAIL = ""

    /** 闪屏倒计时秒数 */
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
