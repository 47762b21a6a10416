package com.fenvatia.drivesafe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvatia.drivesafe.R;

/**
 * Holds direct references to the views of activity_main, looked up once by id. Every field is
 * non-null: the only constructor is private, and bind() calls it only after every lookup
 * succeeded. Field types must match the view classes in the layout; a mismatch surfaces as a
 * ClassCastException inside bind(), not as a compile error.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * This is the layout's top-level view, which must be a ScrollView because bind() casts to it.
     */
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout anchorCard;
    @NonNull
    public final ImageView btnExport;
    @NonNull
    public final TextView btnFixPermissions;
    @NonNull
    public final TextView btnGenerateReport;
    @NonNull
    public final ImageView btnProfile;
    @NonNull
    public final TextView btnResetAnchor;
    @NonNull
    public final ImageView btnSimulate;
    @NonNull
    public final LinearLayout driverStatusCard;
    @NonNull
    public final View driverStatusDot;
    @NonNull
    public final View indicatorBluetooth;
    @NonNull
    public final View indicatorCharging;
    @NonNull
    public final View indicatorDriving;
    @NonNull
    public final View indicatorLocation;
    @NonNull
    public final View indicatorOverlay;
    @NonNull
    public final View indicatorService;
    @NonNull
    public final View indicatorVibration;
    @NonNull
    public final LinearLayout permissionBar;
    @NonNull
    public final FrameLayout pfdiCircle;
    @NonNull
    public final LinearLayout reportCard;
    @NonNull
    public final TextView tvAnchorConfidence;
    @NonNull
    public final TextView tvAnchorStatus;
    @NonNull
    public final TextView tvDriverDetail;
    @NonNull
    public final TextView tvDriverStatus;
    @NonNull
    public final TextView tvDrivingStatus;
    @NonNull
    public final TextView tvMissingPermissions;
    @NonNull
    public final TextView tvPfdiLabel;
    @NonNull
    public final TextView tvPfdiScore;
    @NonNull
    public final TextView tvSpeed;
    @NonNull
    public final TextView tvSpeedUnit;

    /**
     * The constructor is private so the all-non-null guarantee cannot be bypassed. Parameter order
     * mirrors the field list and the call in bind(); adding a view means updating all three
     * together.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout anchorCard,
            @NonNull ImageView btnExport,
            @NonNull TextView btnFixPermissions,
            @NonNull TextView btnGenerateReport,
            @NonNull ImageView btnProfile,
            @NonNull TextView btnResetAnchor,
            @NonNull ImageView btnSimulate,
            @NonNull LinearLayout driverStatusCard,
            @NonNull View driverStatusDot,
            @NonNull View indicatorBluetooth,
            @NonNull View indicatorCharging,
            @NonNull View indicatorDriving,
            @NonNull View indicatorLocation,
            @NonNull View indicatorOverlay,
            @NonNull View indicatorService,
            @NonNull View indicatorVibration,
            @NonNull LinearLayout permissionBar,
            @NonNull FrameLayout pfdiCircle,
            @NonNull LinearLayout reportCard,
            @NonNull TextView tvAnchorConfidence,
            @NonNull TextView tvAnchorStatus,
            @NonNull TextView tvDriverDetail,
            @NonNull TextView tvDriverStatus,
            @NonNull TextView tvDrivingStatus,
            @NonNull TextView tvMissingPermissions,
            @NonNull TextView tvPfdiLabel,
            @NonNull TextView tvPfdiScore,
            @NonNull TextView tvSpeed,
            @NonNull TextView tvSpeedUnit) {
        this.rootView = rootView;
        this.anchorCard = anchorCard;
        this.btnExport = btnExport;
        this.btnFixPermissions = btnFixPermissions;
        this.btnGenerateReport = btnGenerateReport;
        this.btnProfile = btnProfile;
        this.btnResetAnchor = btnResetAnchor;
        this.btnSimulate = btnSimulate;
        this.driverStatusCard = driverStatusCard;
        this.driverStatusDot = driverStatusDot;
        this.indicatorBluetooth = indicatorBluetooth;
        this.indicatorCharging = indicatorCharging;
        this.indicatorDriving = indicatorDriving;
        this.indicatorLocation = indicatorLocation;
        this.indicatorOverlay = indicatorOverlay;
        this.indicatorService = indicatorService;
        this.indicatorVibration = indicatorVibration;
        this.permissionBar = permissionBar;
        this.pfdiCircle = pfdiCircle;
        this.reportCard = reportCard;
        this.tvAnchorConfidence = tvAnchorConfidence;
        this.tvAnchorStatus = tvAnchorStatus;
        this.tvDriverDetail = tvDriverDetail;
        this.tvDriverStatus = tvDriverStatus;
        this.tvDrivingStatus = tvDrivingStatus;
        this.tvMissingPermissions = tvMissingPermissions;
        this.tvPfdiLabel = tvPfdiLabel;
        this.tvPfdiScore = tvPfdiScore;
        this.tvSpeed = tvSpeed;
        this.tvSpeedUnit = tvSpeedUnit;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        // This is the same ScrollView that was passed to bind(), the top-level view to attach.
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add getRoot() to the view
     * hierarchy itself.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: parent must be non-null when attachToParent is true, otherwise addView throws
     * NullPointerException. When attachToParent is false, parent only supplies layout params for
     * the root and is not modified.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, even when attaching, so LayoutInflater returns the
        // layout's own root and not parent. bind() needs that root to cast and search.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // The root is attached by hand so that the returned view stays the layout root.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required view under rootView in a fixed order and fails on the first one that
     * is absent. It accepts any already-inflated activity_main hierarchy, not only one produced by
     * inflate().
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress. When a lookup returns null, id is left pointing
        // at that view, and the exception below reports it.
        int id;
        // This is a labeled block. A complete chain returns from inside it, and any failed check
        // falls out to the break and then the throw. The lookup order decides which view is named
        // when several are missing; here the order is alphabetical by id.
        missingId: {
            id = R.id.anchorCard;
            // findChildViewById searches rootView's descendants and returns null when no view has
            // this id. Its generic result is cast to the declared type, so a different widget
            // class in the layout throws ClassCastException here instead of returning null.
            LinearLayout anchorCard = ViewBindings.findChildViewById(rootView, id);
            if (anchorCard != null) {
                id = R.id.btnExport;
                ImageView btnExport = ViewBindings.findChildViewById(rootView, id);
                if (btnExport != null) {
                    id = R.id.btnFixPermissions;
                    TextView btnFixPermissions = ViewBindings.findChildViewById(rootView, id);
                    if (btnFixPermissions != null) {
                        id = R.id.btnGenerateReport;
                        TextView btnGenerateReport = ViewBindings.findChildViewById(rootView, id);
                        if (btnGenerateReport != null) {
                            id = R.id.btnProfile;
                            ImageView btnProfile = ViewBindings.findChildViewById(rootView, id);
                            if (btnProfile != null) {
                                id = R.id.btnResetAnchor;
                                TextView btnResetAnchor = ViewBindings.findChildViewById(rootView, id);
                                if (btnResetAnchor != null) {
                                    id = R.id.btnSimulate;
                                    ImageView btnSimulate = ViewBindings.findChildViewById(rootView, id);
                                    if (btnSimulate != null) {
                                        id = R.id.driverStatusCard;
                                        LinearLayout driverStatusCard = ViewBindings.findChildViewById(rootView, id);
                                        if (driverStatusCard != null) {
                                            id = R.id.driverStatusDot;
                                            View driverStatusDot = ViewBindings.findChildViewById(rootView, id);
                                            if (driverStatusDot != null) {
                                                id = R.id.indicatorBluetooth;
                                                View indicatorBluetooth = ViewBindings.findChildViewById(rootView, id);
                                                if (indicatorBluetooth != null) {
                                                    id = R.id.indicatorCharging;
                                                    View indicatorCharging = ViewBindings.findChildViewById(rootView, id);
                                                    if (indicatorCharging != null) {
                                                        id = R.id.indicatorDriving;
                                                        View indicatorDriving = ViewBindings.findChildViewById(rootView, id);
                                                        if (indicatorDriving != null) {
                                                            id = R.id.indicatorLocation;
                                                            View indicatorLocation = ViewBindings.findChildViewById(rootView, id);
                                                            if (indicatorLocation != null) {
                                                                id = R.id.indicatorOverlay;
                                                                View indicatorOverlay = ViewBindings.findChildViewById(rootView, id);
                                                                if (indicatorOverlay != null) {
                                                                    id = R.id.indicatorService;
                                                                    View indicatorService = ViewBindings.findChildViewById(rootView, id);
                                                                    if (indicatorService != null) {
                                                                        id = R.id.indicatorVibration;
                                                                        View indicatorVibration = ViewBindings.findChildViewById(rootView, id);
                                                                        if (indicatorVibration != null) {
                                                                            id = R.id.permissionBar;
                                                                            LinearLayout permissionBar = ViewBindings.findChildViewById(rootView, id);
                                                                            if (permissionBar != null) {
                                                                                id = R.id.pfdiCircle;
                                                                                FrameLayout pfdiCircle = ViewBindings.findChildViewById(rootView, id);
                                                                                if (pfdiCircle != null) {
                                                                                    id = R.id.reportCard;
                                                                                    LinearLayout reportCard = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (reportCard != null) {
                                                                                        id = R.id.tvAnchorConfidence;
                                                                                        TextView tvAnchorConfidence = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (tvAnchorConfidence != null) {
                                                                                            id = R.id.tvAnchorStatus;
                                                                                            TextView tvAnchorStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (tvAnchorStatus != null) {
                                                                                                id = R.id.tvDriverDetail;
                                                                                                TextView tvDriverDetail = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvDriverDetail != null) {
                                                                                                    id = R.id.tvDriverStatus;
                                                                                                    TextView tvDriverStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (tvDriverStatus != null) {
                                                                                                        id = R.id.tvDrivingStatus;
                                                                                                        TextView tvDrivingStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (tvDrivingStatus != null) {
                                                                                                            id = R.id.tvMissingPermissions;
                                                                                                            TextView tvMissingPermissions = ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (tvMissingPermissions != null) {
                                                                                                                id = R.id.tvPfdiLabel;
                                                                                                                TextView tvPfdiLabel = ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (tvPfdiLabel != null) {
                                                                                                                    id = R.id.tvPfdiScore;
                                                                                                                    TextView tvPfdiScore = ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (tvPfdiScore != null) {
                                                                                                                        id = R.id.tvSpeed;
                                                                                                                        TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
                                                                                                                        if (tvSpeed != null) {
                                                                                                                            id = R.id.tvSpeedUnit;
                                                                                                                            TextView tvSpeedUnit = ViewBindings.findChildViewById(rootView, id);
                                                                                                                            if (tvSpeedUnit != null) {
                                                                                                                                // This is reached only when all 29 lookups
                                                                                                                                // succeeded. The cast requires the layout's
                                                                                                                                // top-level view to be a ScrollView; anything else
                                                                                                                                // throws ClassCastException.
                                                                                                                                return new ActivityMainBinding((ScrollView) rootView,
                                                                                                                                        anchorCard, btnExport, btnFixPermissions,
                                                                                                                                        btnGenerateReport, btnProfile, btnResetAnchor, btnSimulate,
                                                                                                                                        driverStatusCard, driverStatusDot, indicatorBluetooth,
                                                                                                                                        indicatorCharging, indicatorDriving, indicatorLocation,
                                                                                                                                        indicatorOverlay, indicatorService, indicatorVibration,
                                                                                                                                        permissionBar, pfdiCircle, reportCard, tvAnchorConfidence,
                                                                                                                                        tvAnchorStatus, tvDriverDetail, tvDriverStatus,
                                                                                                                                        tvDrivingStatus, tvMissingPermissions, tvPfdiLabel,
                                                                                                                                        tvPfdiScore, tvSpeed, tvSpeedUnit);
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
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // This is reached only after a check found null, because the successful path has
            // already returned.
            break missingId;
        }
        // Reports the first missing view by its full resource name (package, type and entry).
        // getResourceName itself throws Resources.NotFoundException if these resources do not know
        // the id.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
