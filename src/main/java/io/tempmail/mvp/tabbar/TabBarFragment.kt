/*
 * Puts the settings screen in the tab container; the emptiness check keeps the fragment restored
 * after recreation instead of adding another.
 */
package io.tempmail.mvp.tabbar

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.tempmail.R
import io.tempmail.mvp.settings.SettingsFragment

class TabBarFragment : Fragment(R.layout.fragment_tab_bar) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (childFragmentManager.fragments.isEmpty()) {
            childFragmentManager.beginTransaction().replace(R.id.tabContainer, SettingsFragment()).commit()
        }
    }
}
