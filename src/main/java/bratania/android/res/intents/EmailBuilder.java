/*
 * Builds an ACTION_SEND Intent typed message/rfc822 and fills the standard Intent extras for
 * recipients, subject, and plain or HTML body. Each setter writes into the shared Intent and
 * returns this, cast to the caller's subtype. Starting uses the inherited activity launch, but
 * logs a missing handler instead of throwing.
 */
package bratania.android.res.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Helper for email.
 * 
 */
public class EmailBuilder extends ActivityBuilder {

    /**
     * No component is set, so the system chooses among activities that accept this action and MIME
     * type.
     */
    public EmailBuilder(@NonNull Context context) {
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }// EmailBuilder()

    /**
     * Only ActivityNotFoundException is caught and logged, so start returns normally when no app
     * can handle the send; any other exception still propagates.
     */
    @Override
    public void start() {
        try {
            super.start();
        } catch (ActivityNotFoundException e) {
            Log.e("RES_F869B0AB_9.6.0", e.getMessage(), e);
        }
    }// start()

    @SuppressWarnings({
        "unchecked", "hiding"
    })
    public <T extends EmailBuilder> T setRecipients(@Nullable String... targets) {
        getIntent().putExtra(Intent.EXTRA_EMAIL, targets);
        return (T) this;
    }// setRecipients()

    /**
     * Appends to the stored recipients, so stored ["a"] plus ("b", "c") gives ["a", "b", "c"].
     * Null or no targets leave the extra untouched, while setRecipients(null) stores null.
     */
    @SuppressWarnings({
        "unchecked", "hiding"
    })
    public <T extends EmailBuilder> T addRecipients(@Nullable String... targets) {
        if (targets != null && targets.length > 0) {
            String[] oldTargets = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (oldTargets != null) {
                String[] t = new String[oldTargets.length + targets.length];
                System.arraycopy(oldTargets, 0, t, 0, oldTargets.length);
                System.arraycopy(targets, 0, t, oldTargets.length, targets.length);
                targets = t;
            }
            setRecipients(targets);
        }
        return (T) this;
    }// addRecipients()

    @SuppressWarnings({
        "unchecked", "hiding"
    })
    public <T extends EmailBuilder> T setSubject(@Nullable CharSequence subject) {
        getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);
        return (T) this;
    }// setSubject()

    @SuppressWarnings({
        "unchecked", "hiding"
    })
    public <T extends EmailBuilder> T setContent(@Nullable CharSequence content) {
        getIntent().putExtra(Intent.EXTRA_TEXT, content);
        return (T) this;
    }// setContent()

    @SuppressWarnings({
        "unchecked", "hiding"
    })
    public <T extends EmailBuilder> T setHtmlContent(@Nullable CharSequence htmlContent) {
        getIntent().putExtra(Intent.EXTRA_HTML_TEXT, htmlContent);
        return (T) this;
    }// setHtmlContent()

}
