/*
 * Shows a sign-in screen: onCreateView inflates the layout and binds the button, error text, logo
 * and progress views, onViewCreated hands the inflated view to Bridge.login, and onDestroyView
 * drops the binding. signInLauncher is registered with a SignInCallback for this instance while the
 * instance is constructed, before the view exists. showError reads binding, so it works only
 * while the view exists.
 */
package com.nortano.app.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.viewbinding.ViewBindings
import base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.sellania.mobile.Bridge
import com.sellania.movies.tv.R
import loginbinding.FragmentLoginBinding
import signin.SignInCallback

class LoginFragment : BaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentLoginBinding? = null

    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SignInCallback(this))

    override fun onDestroyView() {
        super.onDestroyView()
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
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?): View {
        val view = inflater.inflate(R.layout.fragment_login, group, false)
        // missingId names the view whose lookup failed; googleHint, subtitle and title are only
        // checked for presence and are not kept in the binding.
        var missingId = R.id.btnGoogle
        val button = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnGoogle)
        if (button != null) {
            missingId = R.id.errorText
            val errorText = ViewBindings.findChildViewById<TextView>(view, R.id.errorText)
            if (errorText != null) {
                missingId = R.id.googleHint
                if (ViewBindings.findChildViewById<TextView>(view, R.id.googleHint) != null) {
                    missingId = R.id.logo
                    val logo = ViewBindings.findChildViewById<ImageView>(view, R.id.logo)
                    if (logo != null) {
                        missingId = R.id.progress
                        val progress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress)
                        if (progress != null) {
                            missingId = R.id.subtitle
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.subtitle) != null) {
                                missingId = R.id.title
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.title) != null) {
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

    override fun onViewCreated(view: View, bundle: Bundle?) {
        Bridge.login(view)
    }
}
