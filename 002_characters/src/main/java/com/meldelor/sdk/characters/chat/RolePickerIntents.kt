package com.meldelor.sdk.characters.chat

/**
 * 角色选择页交互意图。
 *
 * View 只收集用户意图 [pick] / [cancel]，具体处理由实现方执行。
 */
interface RolePickerIntents {
    /** 用户点开某个角色行。 */
    fun pick(item: HubRowItem)

    /** 用户退出选择页。 */
    fun cancel()
}
