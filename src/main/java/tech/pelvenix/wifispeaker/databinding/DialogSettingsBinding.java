/*
 * Gives typed access to the two text fields of the dialog_settings layout. inflate builds the
 * layout and passes it to bind, which looks up dialogIp and then dialogPort. bind either creates
 * the binding or throws a NullPointerException naming the first ID it could not find.
 */
package tech.pelvenix.wifispeaker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.pelvenix.wifispeaker.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText dialogIp;

  @NonNull
  public final EditText dialogPort;

  private DialogSettingsBinding(@NonNull LinearLayout rootView, @NonNull EditText dialogIp,
      @NonNull EditText dialogPort) {
    this.rootView = rootView;
    this.dialogIp = dialogIp;
    this.dialogPort = dialogPort;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Works the same way as the activity binding: the parent only supplies the root's
    // LayoutParams, and the root is returned.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dialogIp;
      EditText dialogIp = ViewBindings.findChildViewById(rootView, id);
      if (dialogIp == null) {
        break missingId;
      }

      id = R.id.dialogPort;
      EditText dialogPort = ViewBindings.findChildViewById(rootView, id);
      if (dialogPort == null) {
        break missingId;
      }

      // The cast runs only after both fields have been found, so a missing field is reported
      // before a wrong root type would be.
      return new DialogSettingsBinding((LinearLayout) rootView, dialogIp, dialogPort);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
