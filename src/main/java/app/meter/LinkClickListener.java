/*
 * Click listener that opens one of four fixed web pages in whatever app handles ACTION_VIEW,
 * chosen by the action code given at construction. Before launching, it tints the given text view
 * to a visited-link purple. The activity starts the intent. If no app can handle it, the click
 * ends silently after the color change.
 */
package app.meter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.keuwl.splmeter.MainActivity;

public final class LinkClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;
  public final TextView textView;

  // which: 0 => privacy policy
  //        1 => more apps
  //        2 => patreon
  //        3 => buy me a coffee
  public LinkClickListener(MainActivity inst, TextView txt, int which) {
    action = which;
    activity = inst;
    textView = txt;
  }

  @Override
  public final void onClick(View view) {
    // Any action other than 0, 1 or 2 falls through to the default page, so out-of-range codes
    // still open a link.
    switch (action) {
      // The color is set before the launch attempt, so the text looks visited even when no app can
      // open the page.
      case 0:
        // Privacy policy
        textView.setTextColor(Color.rgb(120, 100, 220));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampledev.example/privacy_policy/d/017pp1.html"));
        // ActivityNotFoundException is caught so a device with no handler for the URI does not
        // crash the app. The user is shown no message.
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // do nothing
        }
        break;
      case 1:
        // More apps
        textView.setTextColor(Color.rgb(120, 100, 220));
        try {
          // The intent variable declared in case 0 is shared by all cases because a switch body is
          // one scope, so later cases only assign it.
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sampledev.example/apps.html"));
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // do nothing
        }
        break;
      case 2:
        // patreon
        textView.setTextColor(Color.rgb(120, 100, 220));
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://patreon.com/sampledev"));
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // do nothing
        }
        break;
      default:
        // buymeacoffee
        textView.setTextColor(Color.rgb(120, 100, 220));
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://buymeacoffee.com/sampledev"));
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // do nothing
        }
        break;
    }
  }
}
