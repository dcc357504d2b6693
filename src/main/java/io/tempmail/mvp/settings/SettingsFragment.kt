/*
 * Builds the settings screen from view binding, which exists only between onCreateView and
 * onDestroyView. onViewCreated wires each row in turn. The language, analytics opt-in and last
 * email are read from and written to presenter.prefs. Language changes recreate the activity so
 * the new value takes effect. The presenter shows or hides the remove-ads row through
 * changeAdsVisibility. A long press on the version text resets these preferences.
 */
package io.tempmail.mvp.settings

import android.app.AlertDialog
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.google.firebase.analytics.FirebaseAnalytics

import io.tempmail.R
import io.tempmail.databinding.FragmentSettingsBinding
import io.tempmail.mvp.base.mvp.BaseMvpFragment
import io.tempmail.utils.extension.openInBrowser
import io.tempmail.utils.extension.sendEmail
import io.tempmail.utils.language.Language
import io.tempmail.utils.navigation.Screens

import java.util.Locale

class SettingsFragment : BaseMvpFragment<SettingsView, SettingsPresenter>(), SettingsView {

    @InjectPresenter
    override lateinit var presenter: SettingsPresenter

    @ProvidePresenter
    fun providePresenter() = SettingsPresenter()

    private var _binding: FragmentSettingsBinding? = null

    /**
     * Throws if used outside the view lifecycle, for example after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view is not held while the fragment outlives it.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initLanguage()
        initRemoveAds()
        initCollectAnalytics()
        initVisit()
        initWriteUs()
        initVersion()
        initDebug()
    }

    private fun initLanguage() {
        // If no language is stored, the text keeps its layout default.
        presenter.prefs.lang?.let { lang ->
            binding.settingLanguageTV.text = getString(lang.stringRes)
        }

        binding.settingLanguageItem.setOnClickListener {
            AlertDialog.Builder(context, R.style.AlertDialogCustom)
                .setTitle(R.string.settings_item_language)
                .setItems(Language.values().map { getString(it.stringRes) }.toTypedArray()) { _, which ->
                    val newLang = Language.values()[which]
                    // Picking the current language does nothing. Any other choice is saved, then
                    // the activity is recreated to reload with it.
                    if (newLang != presenter.prefs.lang) {
                        presenter.prefs.lang = newLang
                        activity?.recreate()
                    }
                }
                .show()
        }
    }

    private fun initCollectAnalytics() {
        // The switch is set before the listener is attached, so loading the saved state does not
        // write it back.
        binding.settingCollectDataSwitch.isChecked = presenter.prefs.getIsAnalyticsEnabled()
        binding.settingCollectDataSwitch.setOnCheckedChangeListener { _, isChecked ->
            presenter.prefs.setIsAnalyticsEnabled(isChecked)
            // Takes effect immediately. RootActivity applies the stored value again on the next
            // create.
            FirebaseAnalytics.getInstance(requireContext()).setAnalyticsCollectionEnabled(isChecked)
        }
    }


    private fun initVisit() {
        binding.settingVisitItem.setOnClickListener {
            context?.openInBrowser("https://homepage.example")
        }
    }

    private fun initWriteUs() {
        binding.settingWriteItem.setOnClickListener {
            context?.sendEmail(getString(R.string.app_support))
        }
    }

    private fun initVersion() {
        binding.settingVersionTV.text = "3.8-GS"
    }

    private fun initDebug() {
        // Returning true consumes the long press.
        binding.settingVersionTV.setOnLongClickListener { initDebugClick(); true }
    }

    // Re-enables analytics, clears the last email and resets the language to the system one
    private fun initDebugClick() {
        // If the switch was off, this change also fires its listener, which saves true to prefs.
        binding.settingCollectDataSwitch.isChecked = true
        FirebaseAnalytics.getInstance(requireContext()).setAnalyticsCollectionEnabled(true)
        presenter.prefs.lastEmailModel = null

        try {
            // API 24 and later read the first entry of the locale list. Older versions use the
            // single locale field.
            val loc: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Resources.getSystem().configuration.locales[0]
            } else {
                Resources.getSystem().configuration.locale
            }

            var newLang: Language? = null
            for (language in Language.values()) {
                // Only the language part is compared, so a system locale of de-DE matches a
                // constant whose code gives "de". The first match in enum order wins.
                if (Locale(language.code).language == loc.language) {
                    newLang = language
                    break
                }
            }

            if (newLang != presenter.prefs.lang) {
                // If no language matches, ENGLISH is used. Nothing is written when the result
                // equals the stored value.
                presenter.prefs.lang = newLang ?: Language.ENGLISH
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs even if the locale lookup failed, so the other resets still show after the reload.
        activity?.recreate()
    }

    private fun initRemoveAds() {
        binding.settingRemoveAdsItem.setOnClickListener {
            presenter.navigateTo(Screens.adsRemove())
        }
    }

    override fun changeAdsVisibility(visible: Boolean) {
        // Hiding uses GONE, so the row takes no space.
        binding.settingRemoveAdsItem.isVisible = visible
    }
}
