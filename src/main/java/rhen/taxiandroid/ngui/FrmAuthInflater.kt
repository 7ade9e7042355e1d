/*
 * Hands frmAuth's base class a function that builds the FrmauthBinding view binding from a
 * LayoutInflater.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater
import rhen.taxiandroid.ngui.databinding.FrmauthBinding

object FrmAuthInflater : (LayoutInflater) -> FrmauthBinding {
    override fun invoke(inflater: LayoutInflater) = FrmauthBinding.inflate(inflater)
}
