/*
 * Gives typed access to the views of the activity_main layout. A binding is made either by
 * inflating that layout (inflate) or by wrapping a view tree that already exists (bind). Both
 * paths end in bind, which looks up each view by ID and hands all of them to the private
 * constructor. The fields are final and set once, so a binding always reflects the tree it was
 * built from, and getRoot returns that tree's root. If any required view cannot be found, no
 * binding is created and a NullPointerException names the missing ID.
 */
package tech.pelvenix.wifispeaker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.pelvenix.wifispeaker.LatencyGraph;
import tech.pelvenix.wifispeaker.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView actionHint;

  @NonNull
  public final LinearLayout connectionCard;

  @NonNull
  public final TextView connectionEmpty;

  @NonNull
  public final LinearLayout connectionRows;

  /**
   * Nullable because bind does not insist on finding it, so callers must check for null before
   * using it.
   */
  @Nullable
  public final LinearLayout headerRow;

  /**
   * Follows the same null rule as headerRow.
   */
  @Nullable
  public final LinearLayout heroSection;

  /**
   * Typed as the app's LatencyGraph, so the latencyGraph element in the layout must be that class
   * or a subclass.
   */
  @NonNull
  public final LatencyGraph latencyGraph;

  @NonNull
  public final ImageButton powerButton;

  @NonNull
  public final LinearLayout profileRow;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final TextView status;

  /**
   * Declared as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final LinearLayout statusPill;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView valueIp;

  @NonNull
  public final TextView valueLatency;

  @NonNull
  public final TextView valuePort;

  /**
   * Receives views that bind has already resolved. Nothing is checked here, so the null rule for
   * each argument is enforced only in bind.
   */
  private ActivityMainBinding(@NonNull View rootView, @NonNull TextView actionHint,
      @NonNull LinearLayout connectionCard, @NonNull TextView connectionEmpty,
      @NonNull LinearLayout connectionRows, @Nullable LinearLayout headerRow,
      @Nullable LinearLayout heroSection, @NonNull LatencyGraph latencyGraph,
      @NonNull ImageButton powerButton, @NonNull LinearLayout profileRow,
      @NonNull ImageButton settingsButton, @NonNull TextView status, @NonNull View statusDot,
      @NonNull LinearLayout statusPill, @NonNull TextView subtitle, @NonNull TextView title,
      @NonNull TextView valueIp, @NonNull TextView valueLatency, @NonNull TextView valuePort) {
    this.rootView = rootView;
    this.actionHint = actionHint;
    this.connectionCard = connectionCard;
    this.connectionEmpty = connectionEmpty;
    this.connectionRows = connectionRows;
    this.headerRow = headerRow;
    this.heroSection = heroSection;
    this.latencyGraph = latencyGraph;
    this.powerButton = powerButton;
    this.profileRow = profileRow;
    this.settingsButton = settingsButton;
    this.status = status;
    this.statusDot = statusDot;
    this.statusPill = statusPill;
    this.subtitle = subtitle;
    this.title = title;
    this.valueIp = valueIp;
    this.valueLatency = valueLatency;
    this.valuePort = valuePort;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflater builds no LayoutParams for the root, and the root's
    // layout_ attributes take effect only once some container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the parent supply the root's LayoutParams,
    // while the call still returns the root itself rather than the parent, which is what bind
    // needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up. After a break it still names the view that was not
    // found, which the error message below reports.
    int id;
    // Each failed required lookup breaks out of this labeled block and skips the return. The code
    // reaches the return only when every required view was found.
    missingId: {
      id = R.id.actionHint;
      TextView actionHint = ViewBindings.findChildViewById(rootView, id);
      if (actionHint == null) {
        break missingId;
      }

      id = R.id.connectionCard;
      LinearLayout connectionCard = ViewBindings.findChildViewById(rootView, id);
      if (connectionCard == null) {
        break missingId;
      }

      id = R.id.connectionEmpty;
      TextView connectionEmpty = ViewBindings.findChildViewById(rootView, id);
      if (connectionEmpty == null) {
        break missingId;
      }

      id = R.id.connectionRows;
      LinearLayout connectionRows = ViewBindings.findChildViewById(rootView, id);
      if (connectionRows == null) {
        break missingId;
      }

      // headerRow and heroSection are optional and may be absent from the layout
      id = R.id.headerRow;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.heroSection;
      LinearLayout heroSection = ViewBindings.findChildViewById(rootView, id);

      id = R.id.latencyGraph;
      LatencyGraph latencyGraph = ViewBindings.findChildViewById(rootView, id);
      if (latencyGraph == null) {
        break missingId;
      }

      id = R.id.powerButton;
      ImageButton powerButton = ViewBindings.findChildViewById(rootView, id);
      if (powerButton == null) {
        break missingId;
      }

      id = R.id.profileRow;
      LinearLayout profileRow = ViewBindings.findChildViewById(rootView, id);
      if (profileRow == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusPill;
      LinearLayout statusPill = ViewBindings.findChildViewById(rootView, id);
      if (statusPill == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.valueIp;
      TextView valueIp = ViewBindings.findChildViewById(rootView, id);
      if (valueIp == null) {
        break missingId;
      }

      id = R.id.valueLatency;
      TextView valueLatency = ViewBindings.findChildViewById(rootView, id);
      if (valueLatency == null) {
        break missingId;
      }

      id = R.id.valuePort;
      TextView valuePort = ViewBindings.findChildViewById(rootView, id);
      if (valuePort == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. Several share a type, such as
      // TextView, so a swapped pair would still compile but bind the wrong views.
      return new ActivityMainBinding(rootView, actionHint, connectionCard, connectionEmpty,
          connectionRows, headerRow, heroSection, latencyGraph, powerButton, profileRow,
          settingsButton, status, statusDot, statusPill, subtitle, title, valueIp, valueLatency,
          valuePort);
    }
    // Turns the numeric ID into its resource name, in the form package:id/valuePort, so the
    // exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
