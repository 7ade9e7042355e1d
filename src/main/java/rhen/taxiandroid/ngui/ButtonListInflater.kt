package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FrmButtonListBinding as FrmMessageListBinding

/**
 * Binding factory passed to BaseActivity by frmButtonList.
 */
object ButtonListInflater : (LayoutInflater) -> FrmMessageListBinding {
    override fun invoke(p1: LayoutInflater) = FrmMessageListBinding.inflate(p1)
}
