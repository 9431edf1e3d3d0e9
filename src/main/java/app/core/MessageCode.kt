/*
 * Maps each message code to the resource key of its text. Several codes share one key, such as
 * res_text_not_support for the login, link, ad and charge cases. Lookups by key therefore cannot
 * tell those codes apart, so compare the enum values instead.
 */
package app.core

/**
 * 消息码模块
 * 各消息码对应的文案资源键
 */

enum class MessageCode(val resKey: String) {
    // UI 通用
    UIUpdateTitle("res_text_ui_update_title"),
    UIButtonOK("res_text_ui_button_ok"),
    UIButtonCancel("res_text_ui_button_cancel"),
    UINoticeTitle("res_text_ui_notice_title"),

    // 通用
    Unknown("res_text_unknown"),
    Success("res_text_success"),
    Fail("res_text_fail"),
    AppParamsError("res_text_params_error"),

    // 登录
    LoginFail("res_text_login_fail"),
    LoginCancel("res_text_login_cancel"),
    LoginNoSupport("res_text_not_support"),
    LinkAlready("res_text_link_already"),
    /**
     * Uses the same key as LoginNoSupport.
     */
    LinkSystemNotSupport("res_text_not_support"),
    LinkTypeInValid("res_text_link_type_invalid"),

    // 广告
    AdNotSupport("res_text_not_support"),
    AdFail("res_text_ad_fail"),
    AdRewardFail("res_text_ad_reward_fail"),
    AdAppOpenStop("res_text_ad_app_open_stop"),

    // 充值
    ChargeNotSupport("res_text_not_support"),
    /**
     * Uses the same key as AppParamsError.
     */
    ChargeParamsError("res_text_params_error"),
    ChargeProductFail("res_text_charge_product_fail"),
    ChargeProductError("res_text_charge_product_error"),
    ChargeOrderFail("res_text_charge_order_fail"),
    ChargeTransactionInvalid("res_text_charge_transaction_invalid"),
    ChargeTransactionCancel("res_text_charge_transaction_cancel"),
    ChargeTranscationOwned("res_text_charge_transaction_owned"),
    ChargeTransactionPending("res_text_charge_transaction_pending"),
    ChargeTransactionFail("res_text_charge_transaction_fail"),
    /**
     * Uses the generic time-out key rather than one specific to charging.
     */
    ChargeTransactionTimeout("res_text_time_out"),
    ChargeNotifyDelay("res_text_charge_notify_delay"),
}
