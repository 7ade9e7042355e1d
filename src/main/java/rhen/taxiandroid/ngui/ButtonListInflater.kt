/*
 * Supplies the function that inflates frmButtonList's view binding, which frmButtonList passes to
 * BaseActivity.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FrmButtonListBinding

object ButtonListInflater : (LayoutInflater) -> FrmButtonListBinding {
    override fun invoke(inflater: LayoutInflater) = FrmButtonListBinding.inflate(inflater)
}
