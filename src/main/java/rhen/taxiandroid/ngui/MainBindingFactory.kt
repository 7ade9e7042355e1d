/*
 * Supplies the inflater function that builds the MainBinding view binding.
 */
package rhen.taxiandroid.ngui

import android.view.LayoutInflater

import rhen.taxiandroid.ngui.databinding.MainBinding

internal object MainBindingFactory : (LayoutInflater) -> MainBinding {
	override fun invoke(p1: LayoutInflater): MainBinding = MainBinding.inflate(p1)
}
