/*
 * Languages with locale code and name resource; prefs store constant names.
 */
package io.tempmail.utils.language

import io.tempmail.R

enum class Language(val code: String, val stringRes: Int) {
    ENGLISH("en", R.string.language_english),
    RUSSIAN("ru", R.string.language_russian)
}
