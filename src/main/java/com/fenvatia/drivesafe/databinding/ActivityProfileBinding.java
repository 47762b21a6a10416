package com.fenvatia.drivesafe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvatia.drivesafe.R;

/**
 * View references for activity_profile under the same contract as the main binding. All ten views
 * must exist with the declared types or bind() throws, so every field is non-null.
 */
public final class ActivityProfileBinding implements ViewBinding {
    private final ScrollView rootView;

    @NonNull
    public final ImageView btnBack;
    @NonNull
    public final TextView btnSave;
    @NonNull
    public final EditText etCarNumber;
    @NonNull
    public final EditText etCompany;
    @NonNull
    public final EditText etFullName;
    @NonNull
    public final EditText etIdNumber;
    @NonNull
    public final EditText etInsurance;
    @NonNull
    public final EditText etLicense;
    @NonNull
    public final EditText etPhone;
    @NonNull
    public final TextView tvError;

    private ActivityProfileBinding(@NonNull ScrollView rootView,
            @NonNull ImageView btnBack,
            @NonNull TextView btnSave,
            @NonNull EditText etCarNumber,
            @NonNull EditText etCompany,
            @NonNull EditText etFullName,
            @NonNull EditText etIdNumber,
            @NonNull EditText etInsurance,
            @NonNull EditText etLicense,
            @NonNull EditText etPhone,
            @NonNull TextView tvError) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnSave = btnSave;
        this.etCarNumber = etCarNumber;
        this.etCompany = etCompany;
        this.etFullName = etFullName;
        this.etIdNumber = etIdNumber;
        this.etInsurance = etInsurance;
        this.etLicense = etLicense;
        this.etPhone = etPhone;
        this.tvError = tvError;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the returned view is the layout root, not parent. Passing
        // attachToParent true with a null parent throws NullPointerException at addView.
        View root = inflater.inflate(R.layout.activity_profile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProfileBinding bind(@NonNull View rootView) {
        int id;
        // Checks run in field order, and id keeps the id of the current lookup, so the exception
        // names the first absent view.
        missingId: {
            id = R.id.btnBack;
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack != null) {
                id = R.id.btnSave;
                TextView btnSave = ViewBindings.findChildViewById(rootView, id);
                if (btnSave != null) {
                    id = R.id.etCarNumber;
                    // If this id belongs to a widget that is not an EditText, the lookup fails
                    // here with ClassCastException instead of returning null.
                    EditText etCarNumber = ViewBindings.findChildViewById(rootView, id);
                    if (etCarNumber != null) {
                        id = R.id.etCompany;
                        EditText etCompany = ViewBindings.findChildViewById(rootView, id);
                        if (etCompany != null) {
                            id = R.id.etFullName;
                            EditText etFullName = ViewBindings.findChildViewById(rootView, id);
                            if (etFullName != null) {
                                id = R.id.etIdNumber;
                                EditText etIdNumber = ViewBindings.findChildViewById(rootView, id);
                                if (etIdNumber != null) {
                                    id = R.id.etInsurance;
                                    EditText etInsurance = ViewBindings.findChildViewById(rootView, id);
                                    if (etInsurance != null) {
                                        id = R.id.etLicense;
                                        EditText etLicense = ViewBindings.findChildViewById(rootView, id);
                                        if (etLicense != null) {
                                            id = R.id.etPhone;
                                            EditText etPhone = ViewBindings.findChildViewById(rootView, id);
                                            if (etPhone != null) {
                                                id = R.id.tvError;
                                                TextView tvError = ViewBindings.findChildViewById(rootView, id);
                                                if (tvError != null) {
                                                    // This is reached only when all ten lookups
                                                    // succeeded. The root must be a ScrollView or this
                                                    // cast throws ClassCastException.
                                                    return new ActivityProfileBinding((ScrollView) rootView,
                                                            btnBack, btnSave, etCarNumber, etCompany, etFullName, etIdNumber,
                                                            etInsurance, etLicense, etPhone, tvError);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break missingId;
        }
        // This is reached only after a failed lookup, and the message carries that view's full
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
