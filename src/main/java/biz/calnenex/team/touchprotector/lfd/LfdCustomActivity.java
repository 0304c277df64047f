/*
 * Lists the user's own design images in a grid and lets the user apply, rename, delete and add
 * them. A tap stores the chosen item's key as the current design and notifies TPService. A long
 * press opens a dialog that renames or deletes the item, and the add button starts an image picker
 * whose result is saved through CustomDesignSource. Images shared to this screen with ACTION_SEND
 * are saved on creation, and a flag kept across configuration changes stops a rotation from saving
 * them again. While RamPrefs reports the service state "Locked", the grid is hidden. The listener
 * is registered in onResume and removed in onPause.
 */
package biz.calnenex.team.touchprotector.lfd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import app.bridge.AndroidUtils;
import app.veldavan.CustomDesignSource;
import app.veldavan.DesignAdapter;
import app.settings2.RamPrefs;

import biz.calnenex.team.touchprotector.R;
import biz.calnenex.team.touchprotector.tpservice.TPService;

import base.BaseActivity;

public class LfdCustomActivity extends BaseActivity implements RamPrefs.RamPrefsListener {
    private DesignAdapter adapter;
    private GridView gridView;
    /**
     * True once a shared image has been saved. It is restored from saved state only after a
     * configuration change.
     */
    private boolean sharingHandled = false;

    /**
     * Only ACTION_SEND with a MIME type and a stream extra is handled; anything else returns
     * silently. A failed save shows the error dialog. sharingHandled is set only after a
     * successful save, so a failed save is retried when the activity is recreated.
     */
    private void handleSharedImage() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (!Intent.ACTION_SEND.equals(action)) return;
        if (type == null) return;

        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) return;

        try {
            CustomDesignSource.getInstance().saveImage(uri);
            sharingHandled = true;
        }
        catch (Exception e) {
            showErrorDialog(e);
        }
    }

    private void startImagePicker() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_PICK);
        i.setType("image/*");

        // Request code 0. onActivityResult does not check it, so any RESULT_OK result is read as a
        // picked image.
        startActivityForResult(i, 0);
    }

    private void applyDesign(int position) {
        // The grid position maps to a key through CustomDesignSource, and that key is what
        // CurrentDesign stores.
        CurrentDesign.getInstance().setDesign(CustomDesignSource.getInstance().getKey(position));
        // Refreshes the grid so its cells are drawn again against the new current design.
        adapter.notifyDataSetChanged();
        TPService.requestNormal("Design", "LfdCustom");
    }

    private void showDesignDialog(final int position) {
        ViewGroup vg = (ViewGroup)findViewById(android.R.id.content);
        // The content view is passed only so the inflated layout gets proper layout params.
        // attachToRoot is false, and the dialog adds the view itself.
        View v = this.getLayoutInflater().inflate(R.layout.lfd_dialog, vg, false);

        final EditText text = (EditText)v.findViewById(R.id.editText);
        // The field starts with the item's current title, and the positive button saves whatever
        // text it then holds.
        text.setText(CustomDesignSource.getInstance().getTitle(position));
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppTheme_Dialog_NoTitle)
            .setTitle(R.string.lfd_custom_dialog_title)
            .setView(v)
            .setNegativeButton(R.string.lfd_cumstom_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing.
                }
            })
            .setNeutralButton(R.string.lfd_cumstom_dialog_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the position captured when the dialog was built, which is the item that
                    // was long-pressed.
                    CustomDesignSource.getInstance().deleteFrame(position);
                    adapter.notifyDataSetChanged();
                }
            })
            .setPositiveButton(R.string.lfd_cumstom_dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String title = text.getText().toString();
                    CustomDesignSource.getInstance().setTitle(position, title);
                    adapter.notifyDataSetChanged();
                }
            })
            .create()
            .show();
    }

    private void openWebPage() {
        String uri = AndroidUtils.getString(R.string.lfd_custom_activity_web_uri);
        // An absent or empty string resource means there is no page to open, so the button does
        // nothing.
        if (uri == null) return;
        if (uri.length() == 0) return;

        Uri u = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, u);
        startActivity(intent);
    }

    private void showErrorDialog(Exception e) {
        String title = AndroidUtils.getString(R.string.lfd_custom_err_dialog_message);
        // The message resource is a template whose "{0}" is replaced by the exception message.
        // String.valueOf turns a null message into the text "null".
        String message = title.replace("{0}", String.valueOf(e.getMessage()));

        new androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.lfd_custom_err_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.lfd_custom_err_dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens a store listing for another app through the market: scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.photos")));
                }
            })
            .setNegativeButton(R.string.lfd_custom_err_dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            })
            .create()
            .show();
    }

    private void updateVisibility() {
        // INVISIBLE rather than GONE keeps the grid's space in the layout while the service is
        // locked.
        gridView.setVisibility("Locked".equals(RamPrefs.getString("TPService.State"))
                    ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled picks are ignored. A save failure shows the error dialog instead of refreshing
        // the grid.
        if (Activity.RESULT_OK == resultCode) {
            try {
                Uri uri = data.getData();
                CustomDesignSource.getInstance().saveImage(uri);
                // invalidateViews redraws the visible cells so the new image appears.
                gridView.invalidateViews();
            }
            catch (Exception e) {
                showErrorDialog(e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lfd_custom_activity);

        gridView = (GridView)this.findViewById(R.id.gridView);
        adapter = new DesignAdapter(CustomDesignSource.getInstance());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                applyDesign(position);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                showDesignDialog(position);
                return true;
            }
        });

        Button button = (Button)this.findViewById(R.id.add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImagePicker();
            }
        });

        button = (Button)this.findViewById(R.id.web);
        // findViewById returns null when the layout has no web button, so the listener is attached
        // only when the button exists.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage();
                }
            });
        }

        // Restores the flag after a configuration change so an already saved share is not saved a
        // second time.
        if (savedInstanceState != null) {
            sharingHandled = savedInstanceState.getBoolean("CustomDesignSharingHandled", false);
        }
        if (!sharingHandled) {
            this.handleSharedImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with addListener in onResume, so only a resumed screen receives state changes.
        RamPrefs.removeListener(this);
    }

    @Override
    public void onRamPrefsChanged(String key) {
        switch (key) {
            case "TPService.State":
                updateVisibility();
                break;

            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the current state first, because changes made while the screen was paused were
        // not delivered.
        updateVisibility();

        RamPrefs.addListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is saved only for configuration changes. Other recreations start with it false
        // and run handleSharedImage again.
        if (isChangingConfigurations()) {
            outState.putBoolean("CustomDesignSharingHandled", sharingHandled);
        }
    }
}
