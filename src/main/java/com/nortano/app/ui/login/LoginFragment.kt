/*
 * Shows a sign-in screen: z inflates the layout and binds the button, error text, logo and
 * progress views, L hands the inflated view to Bridge.login, and B drops the binding.
 * signInLauncher is registered through O with a SignInCallback for this instance while the
 * instance is constructed, before z or L run. showError reads binding, so it works only between z
 * and B.
 */
package com.nortano.app.ui.login

import app.dispatch.e_2
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.sellania.mobile.Bridge
import com.sellania.movies.tv.R
import f.b_2
import loginbinding.FragmentLoginBinding
import p2.z_2
import signin.SignInCallback

class LoginFragment : z_2() {

    /**
     * Non-null only between z and B.
     */
    private var binding: FragmentLoginBinding? = null

    private val signInLauncher = O(b_2(2), SignInCallback(this))

    override fun B() {
        w0 = true
        binding = null
    }

    /**
     * A null message clears the text but still makes the error view visible.
     */
    private fun showError(message: String?) {
        binding!!.errorText.text = message
        binding!!.errorText.visibility = View.VISIBLE
    }

    // Inflates fragment_login and binds its views; a missing required view is reported by its resource name.
    override fun z(inflater: LayoutInflater, group: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_login, group, false)
        // missingId names the view whose lookup failed; googleHint, subtitle and title are only
        // checked for presence and are not kept in the binding.
        var missingId = R.id.btnGoogle
        val button = e_2.y<MaterialButton>(view, R.id.btnGoogle)
        if (button != null) {
            missingId = R.id.errorText
            val errorText = e_2.y<TextView>(view, R.id.errorText)
            if (errorText != null) {
                missingId = R.id.googleHint
                if (e_2.y<TextView>(view, R.id.googleHint) != null) {
                    missingId = R.id.logo
                    val logo = e_2.y<ImageView>(view, R.id.logo)
                    if (logo != null) {
                        missingId = R.id.progress
                        val progress = e_2.y<ProgressBar>(view, R.id.progress)
                        if (progress != null) {
                            missingId = R.id.subtitle
                            if (e_2.y<TextView>(view, R.id.subtitle) != null) {
                                missingId = R.id.title
                                if (e_2.y<TextView>(view, R.id.title) != null) {
                                    // A root other than ScrollView throws ClassCastException here.
                                    val root = view as ScrollView
                                    binding = FragmentLoginBinding(root, button, errorText, logo, progress)
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun L(view: View, bundle: Bundle?) {
        Bridge.login(view)
    }
}
