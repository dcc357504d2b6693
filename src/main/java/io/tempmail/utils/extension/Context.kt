/*
 * Open a URL or a mailto draft; startActivity throws when no app handles the intent.
 */
package io.tempmail.utils.extension

import android.content.Context
import android.content.Intent
import android.net.Uri

fun Context.openInBrowser(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun Context.sendEmail(address: String) = startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
