/*
 * Each class wraps one inflated layout, settings or ads removal, and looks up its child views once
 * by id when built; both inflate the same way.
 */
package io.tempmail.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import io.tempmail.R

class FragmentSettingsBinding(val root: View) {

    /**
     * A missing id makes findViewById return null and the non-null property throw during
     * construction; a view of another class gives a ClassCastException.
     */
    val settingLanguageItem: View = root.findViewById(R.id.settingLanguageItem)
    val settingLanguageTV: TextView = root.findViewById(R.id.settingLanguageTV)
    val settingRemoveAdsItem: View = root.findViewById(R.id.settingRemoveAdsItem)
    val settingCollectDataSwitch: Switch = root.findViewById(R.id.settingCollectDataSwitch)
    val settingVisitItem: View = root.findViewById(R.id.settingVisitItem)
    val settingWriteItem: View = root.findViewById(R.id.settingWriteItem)
    val settingVersionTV: TextView = root.findViewById(R.id.settingVersionTV)

    companion object {
        // The parent lends only layout params during inflation; the root is added to it afterwards
        // when attachToParent is set, and with a null parent nothing is attached.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentSettingsBinding(inflater.inflate(R.layout.fragment_settings, parent, false))
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}

class FragmentAdsRemoveBinding(val root: View) {

    val closeButton: View = root.findViewById(R.id.closeButton)
    val adsPurchaseCost: TextView = root.findViewById(R.id.adsPurchaseCost)
    val adsPurchaseButton: View = root.findViewById(R.id.adsPurchaseButton)
    val loader: View = root.findViewById(R.id.loader)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentAdsRemoveBinding(inflater.inflate(R.layout.fragment_ads_remove, parent, false))
                .also { if (attachToParent) parent?.addView(it.root) }
    }
}
