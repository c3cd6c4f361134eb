/*
 * Builds the share text, the email body and the chooser Intent for a content element, and turns
 * the app the user picked back into an analytics label. getShareIntent drives the flow: it asks
 * the package manager for every activity that accepts a plain-text send and fills each with text
 * from the per-app builders. It then moves the apps it tailors to the front and wraps the list in
 * a chooser. Every builder ends in getCompleteSocialShareUrl, which adds the collection and
 * channel tracking parameters. sendAnalytics labels a chosen ComponentName and records the share
 * through ArticleEvents.
 */
package com.quaroria.jones.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocialShareService
{
    /**
     * Both fields are set by the injection adapter after construction, so they are still null
     * inside the constructor.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject ArticleEvents _articleEvents;

    @Inject
    public SocialShareService()
    {
    }

    /**
     * Returns the element's sharing URL, or an empty string when it has none. Only URLs containing
     * the matched fragment get tracking parameters, each appended after a & separator. Example:
     * with self href /c/7 and method Mail, the result is the URL followed by
     * &viewRef=/c/7&channel=Mail. A null href, or a null or empty method, skips that parameter.
     */
    public String getCompleteSocialShareUrl(ContentElement contentElement, CollectionElement collectionElement, String shareMethod)
    {
        String socialShareUrl = contentElement.getSocialSharingUrl();
        if (socialShareUrl == null)
            socialShareUrl = "";

        // This code makes sure that we include additional tracking parameters in any adobe analytics URL.
        if (socialShareUrl.contains("adobe.com/ssp"))
        {
            // The collection is read without a check, so it must be non-null whenever the URL
            // matches.
            String collectionSelfHref = collectionElement.getCollection().getSelfHref();
            if (collectionSelfHref != null)
                socialShareUrl += ("&viewRef=" + collectionSelfHref);
            if (shareMethod != null && !shareMethod.isEmpty())
                socialShareUrl += ("&channel=" + shareMethod);
        }
        return socialShareUrl;
    }

    /**
     * The text is the title, one space, then the tracked URL. shareMethod only reaches the URL's
     * channel parameter, so the channel is whatever label the caller passes, including an activity
     * class name from getShareIntent.
     */
    public String getGenericText(ContentElement contentElement, CollectionElement collectionElement, String shareMethod)
    {
        String value = contentElement.getTitle();
        value += " ";
        value += getCompleteSocialShareUrl(contentElement, collectionElement, shareMethod);
        return value;
    }

    /**
     * Facebook gets only the tracked URL, with no title, under the Facebook channel.
     */
    public String getFacebookText(ContentElement contentElement, CollectionElement collectionElement)
    {
        String value = getCompleteSocialShareUrl(contentElement, collectionElement, "Facebook");
        return value;
    }

    /**
     * Caps the title part at 116 characters. A longer title is replaced by the short title when
     * that fits; otherwise whichever of the two is used is cut to 115 characters plus an ellipsis.
     * Example: a 130-character title with an empty short title becomes its first 115 characters
     * and …, then a space and the URL with channel Twitter. Both titles must be non-null, since
     * their lengths are read directly.
     */
    public String getTwitterText(ContentElement contentElement, CollectionElement collectionElement)
    {
        String title = contentElement.getTitle();
        String shortTitle = contentElement.getShortTitle();

        if (title.length() > 116)
        {
            if (shortTitle.isEmpty())
                title = title.substring(0, 115) + "\u2026";
            else if (shortTitle.length() > 116)
                title = shortTitle.substring(0, 115) + "\u2026";
            else
                title = shortTitle;
        }

        title += " ";
        title += getCompleteSocialShareUrl(contentElement, collectionElement, "Twitter");
        return title;
    }

    public String getEmailSubject(ContentElement contentElement)
    {
        return contentElement.getTitle();
    }

    /**
     * Prefers an Article's own article text, then the abstract, then the short abstract, and falls
     * back to an empty string, so the result is never null.
     */
    public String getArticleText(ContentElement element)
    {
        String abstractText = null;
        if (element instanceof Article)
        {
            Article article = (Article)element;
            abstractText = article.getArticleText();
        }

        if (abstractText == null)
        {
            if (element.getAbstract() != null)
                abstractText = element.getAbstract();
            else if (element.getShortAbstract() != null)
                abstractText = element.getShortAbstract();
            else
                abstractText = "";
        }
        return abstractText;
    }

    /**
     * Maps the chosen component's package, and for one package its activity class, to a fixed
     * channel label. Any other package is reported under its own package name. The share is
     * tracked only when the component, the collection element and both names are present;
     * otherwise nothing is recorded and unknown is returned. For the package with two listed
     * activities, any other activity keeps the label unknown but is still tracked.
     */
    public String sendAnalytics(ComponentName chosenComponent, CollectionElement collectionElement)
    {
        String shareMethod = "unknown";
        if ((chosenComponent != null) && (collectionElement != null))
        {
            String chosenName = chosenComponent.getPackageName();
            String chosenClass = chosenComponent.getClassName();

            if ((chosenName != null) && (chosenClass != null))
            {
                if (chosenName.equals("com.facebook.katana"))
                    shareMethod = "Facebook";
                else if (chosenName.equals("com.twitter.android"))
                    shareMethod = "Twitter";
                else if (chosenName.equals("com.pinterest"))
                    shareMethod = "Pinterest";
                else if (chosenName.equals("com.google.android.apps.plus"))
                    shareMethod = "GooglePlus";
                else if (chosenName.equals("com.google.android.gm"))
                    shareMethod = "Mail";
                else if (chosenName.equals("com.google.android.apps.docs"))
                {
                    if (chosenClass.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity"))
                        shareMethod = "CopyToPasteboard";
                    else if (chosenClass.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity"))
                        shareMethod = "GoogleDrive";
                }
                else if (chosenName.equals("com.tencent.mm"))
                    shareMethod = "WeChat";
                else if (chosenName.equals("com.sina.weibo"))
                    shareMethod = "Weibo";
                else if (chosenName.equals("com.tencent.WBlog"))
                    shareMethod = "TencentWeibo";
                else
                    shareMethod = chosenName;

                _articleEvents.trackSocialShare(collectionElement, shareMethod);
            }
        }
        return shareMethod;
    }

    /**
     * Assembles simple HTML and parses it into a Spanned for the email body. The parts are a bold
     * title, the article text, a read-more link carrying the Mail channel, a -- separator, and a
     * footer naming the app through the shared_via format string.
     */
    public Spanned getEmailText(ContentElement contentElement, CollectionElement collectionElement, Resources resources)
    {
        String title = "<p><b>" + contentElement.getTitle() + "</b></p>";
        String body = "<p>" + getArticleText(contentElement) + "</p>";
        String link = "<p><a href=" + getCompleteSocialShareUrl(contentElement, collectionElement, "Mail") + ">" + resources.getString(R.string.read_more) + "</a></p>";
        String footer = "<p>" + String.format(resources.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";
        return Html.fromHtml("<br>" + title + body + link + "<p>--</p>" + footer);
    }

    /**
     * Returns a chooser over every activity that accepts a text/plain send, each with its own
     * tailored extras. When no activity matches, the bare send intent comes back with no text at
     * all.
     */
    public Intent getShareIntent(Context context, CollectionElement collectionElement, String shareAction)
    {
        PackageManager packageManager = context.getPackageManager();
        Resources resources = context.getResources();
        ContentElement contentElement = collectionElement.getContentElement();
        IntentSender sender = null;

        // The chooser callback is a broadcast limited to this app's package, with the share action
        // appended to its action string.
        Intent chooserIntent = new Intent("social.analytics." + shareAction);
        chooserIntent.setPackage(MainApplication.getAppContext().getPackageName());

        // On API 22 and above, the platform sends this broadcast with the chosen component once
        // the user picks a target.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, chooserIntent, 0);
        sender = pendingIntent.getIntentSender();

        Intent baseIntent = new Intent(Intent.ACTION_SEND);
        baseIntent.setType("text/plain");

        // The query uses a plain-text send, so the list holds every app that can take shared text;
        // each per-app intent below gets the same type.
        List<ResolveInfo> supportedApps = packageManager.queryIntentActivities(baseIntent, 0);
        List<Intent> shareIntentList = new ArrayList<Intent>();

        if (!supportedApps.isEmpty())
        {
            Iterator it = supportedApps.iterator();
            while (it.hasNext())
            {
                Boolean appOfInterest = false;
                ResolveInfo resolveInfo = (ResolveInfo)it.next();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Default text for any app not matched below; the channel parameter gets the
                // activity's class name.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, resolveInfo.activityInfo.name));
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                shareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);

                // Each matched app overrides that text and is flagged as of interest, so it sorts
                // to the front of the chooser.
                if (shareIntent.getPackage().equals("com.facebook.katana"))
                {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(contentElement, collectionElement));
                    appOfInterest = true;
                }
                else if (shareIntent.getPackage().equals("com.twitter.android"))
                {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(contentElement, collectionElement));

                    // Customize the label for the Twitter direct messaging option
                    if (resolveInfo.activityInfo.name.contains("DMActivity"))
                    {
                        // LabeledIntent shows this entry under the fixed label Direct Message,
                        // with the activity's icon, instead of its default label.
                        LabeledIntent dmIntent = new LabeledIntent(shareIntent, resolveInfo.activityInfo.packageName, "Direct Message", resolveInfo.icon);
                        shareIntent = dmIntent;
                    }
                    appOfInterest = true;
                }
                else if (shareIntent.getPackage().equals("com.pinterest"))
                {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "Pinterest"));
                    appOfInterest = true;
                }
                else if (shareIntent.getPackage().equals("com.google.android.apps.plus"))
                {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "GooglePlus"));
                    appOfInterest = true;
                }
                else if (shareIntent.getPackage().equals("com.google.android.gm"))
                {
                    baseIntent.setType("text/html");
                    // Mail gets a subject and an HTML Spanned body instead of plain text.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(contentElement));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(contentElement, collectionElement, resources));
                    appOfInterest = true;
                }
                else if (shareIntent.getPackage().equals("com.google.android.apps.docs"))
                {
                    // Only the clipboard activity is tailored. Other activities in that package
                    // keep the generic text and stay in arrival order.
                    if (resolveInfo.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity"))
                    {
                        // Copy to clipboard shares only the URL
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(contentElement, collectionElement, "CopyToPasteboard"));
                        appOfInterest = true;
                    }
                }

                // Apps of interest go to index 0, so they end up ahead of all others in reverse
                // order of discovery. Example: apps found in the order A, Facebook, B, Twitter
                // give [Twitter, Facebook, A, B].
                if (appOfInterest)
                    shareIntentList.add(0, shareIntent);
                else
                    shareIntentList.add(shareIntent);
            }

            Intent returnIntent = baseIntent;
            // The last list entry becomes the chooser's main target, and the rest go into
            // EXTRA_INITIAL_INTENTS. In the example above, B is the target and Twitter, Facebook
            // and A are the extra entries. When every app is of interest, the target is the first
            // app found.
            if (Build.VERSION.SDK_INT >= 22)
            {
                // Track analytics
                returnIntent = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1), resources.getString(R.string.chooser_title), sender);
            }
            else
            {
                // createChooser with an IntentSender exists only from API 22, so older versions
                // get a chooser without the callback.
                returnIntent = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1), resources.getString(R.string.chooser_title));
                // No chooser callback here, so track the share as unknown
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }
            // The remaining tailored intents are offered as additional choices in the chooser.
            returnIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new Parcelable[0]));
            return returnIntent;
        }

        return baseIntent;
    }
}
