/*
 * Base for dialog listeners. Subclasses must supply onPositive and onNegative, and onDialogClosed
 * forwards to onClose. The other hooks do nothing unless overridden.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog

/**
 * 对话框的回调函数
 */
abstract class DialogCallback {
    //对话框关闭时回调
    open fun onDialogClosed(dialog : Dialog) {
        onClose()
    }

    //界面的关闭
    open fun onClose(){}

    //对话框打开的瞬间和之后
    fun onDialogOpened(dialog: Dialog){}

    fun setTitle(title: String) {
    }

    // 如果是取消按钮,被触发的事件
    open fun onCancel(){

    }

    // 如果是确定按钮,被触发的事件
    open fun onConfirm(){

    }

    abstract fun onPositive()

    abstract fun onNegative()
}
