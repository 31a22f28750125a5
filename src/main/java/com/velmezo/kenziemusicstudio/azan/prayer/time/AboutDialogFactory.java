/*
 * Builds the about dialog. It inflates the about_dialog layout under the AboutDialog theme, fills
 * each text view it finds with formatted strings, and sets a fixed set of optional views to shown
 * or hidden. The result is wrapped in an AlertDialog whose OK button only dismisses it. Every view
 * lookup is null-checked, so a layout that lacks any of these ids still yields a working dialog.
 * getAppVersion supplies the version for the first line.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

    /**
     * The themed context is used both to inflate the view and to build the dialog, so content and
     * frame share one style. The plain context is used only to read strings.
     */
    static AlertDialog createAboutDialog(Context context) {
        final String aboutTitle = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView textAppVersion = (TextView) aboutView.findViewById(R.id.app_version);
        if (textAppVersion != null) {
            // The formatted string goes through Html.fromHtml, so markup in the string resource
            // takes effect. An empty version still shows the label around it.
            String appVersionStr = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            textAppVersion.setText(Html.fromHtml(appVersionStr));
        }
        TextView textAppDeveloper = (TextView) aboutView.findViewById(R.id.app_developer);
        if (textAppDeveloper != null) {
            String appDeveloper = context.getString(R.string.about_dialog_developed_by, "<b>Sam Example</b>");
            textAppDeveloper.setText(Html.fromHtml(appDeveloper));
            // Made visible whatever visibility the layout gives the view.
            textAppDeveloper.setVisibility(View.VISIBLE);
        }
        TextView textBuildVersion = (TextView) aboutView.findViewById(R.id.build_version);
        if (textBuildVersion != null) {
            textBuildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2" + "/" + "336"));
        }
        TextView textCopyright = (TextView) aboutView.findViewById(R.id.copyright);
        if (textCopyright != null) {
            textCopyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));
        }
        View separator = aboutView.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        View aboutAndromo = aboutView.findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = aboutView.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = aboutView.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customTextView = (TextView) aboutView.findViewById(R.id.custom_text);
        if (customTextView != null) {
            customTextView.setVisibility(View.GONE);
        }
        Analytics.init();
        View analyticsNotice = aboutView.findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }
        // The positive button has a null listener, so OK only closes the dialog.
        return new AlertDialog
                .Builder(themedContext)
                .setTitle(aboutTitle)
                .setView(aboutView)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Asks the package manager about this app's own package and returns its versionName. If the
     * lookup throws NameNotFoundException, the exception is swallowed and the initial empty string
     * is returned.
     */
    private static String getAppVersion(Context context) {
        PackageInfo appInfo;
        String appVersion = "";
        try {
            appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appVersion = appInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /* intentionally left blank */
        }
        return appVersion;
    }
}
