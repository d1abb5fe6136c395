/*
 * Builds a screen of cheats for the ROM whose path arrives as ROM_FILE_PATH. A CheatManager holds
 * lists of names, codes and enabled flags that share one index, and the list view mirrors them by
 * position. A tap flips the enabled flag at its position. The add button and long taps open one
 * shared dialog that adds, updates or removes through the manager, and then the list is rebuilt
 * from the manager's lists.
 */
package com.cyderel.retrobox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.epsxe.ePSXe_mk3.R;
import com.cyderel.retrobox.cheat.CheatManager;
import com.cyderel.retrobox.console.ConsoleSettings;

import me.drakeet.support.toast.ToastCompat;

/**
 * Lists the cheats of a game: a tap turns one on or off, a long tap edits or removes it, and the
 * button adds one. The game screen applies the enabled cheats when this screen returns.
 */
public class CheatActivity extends Activity {

    /**
     * Owns the cheat data; a row position here is the index into its names, codes and enabled
     * lists.
     */
    private CheatManager cheats;
    private ListView cheatList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.item_playing_menu_cheat);
        cheats = new CheatManager(this, getIntent().getStringExtra("ROM_FILE_PATH"));
        // Loads before any row exists, so the refreshList call at the end of onCreate shows the
        // stored cheats.
        cheats.loadCheats(false);

        Button addButton = new Button(this);
        addButton.setText(R.string.string_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 selects the add case in showCheatDialog.
                showCheatDialog(-1);
            }
        });
        cheatList = new ListView(this);
        // Multiple choice lets each row hold its own checked state, which stands for that cheat's
        // enabled flag.
        cheatList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        cheatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already toggled the row's check when this listener runs, so the new
                // checked state is what gets stored as the enabled flag.
                cheats.setCheatEnabled(position, cheatList.isItemChecked(position));
            }
        });
        cheatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showCheatDialog(position);
                // Returning true consumes the long tap, so it is not also handled as a tap that
                // would toggle the cheat.
                return true;
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(addButton);
        layout.addView(cheatList);
        setContentView(layout);
        refreshList();
        // An empty intent with RESULT_OK is set up front, so leaving by Back still reports OK to
        // the caller.
        setResult(RESULT_OK, new Intent());
    }

    /**
     * Installs a new adapter over the manager's names, then copies each enabled flag onto the
     * matching row. Setting an adapter clears the list's checked states, so this copy must come
     * after it.
     */
    private void refreshList() {
        cheatList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, cheats.names));
        for (int i = 0; i < cheats.enabled.size(); i++) {
            cheatList.setItemChecked(i, cheats.enabled.get(i));
        }
    }

    /**
     * Adds a cheat when index is -1, else edits or removes the cheat at index. A code that the
     * core rejects is not stored.
     */
    private void showCheatDialog(final int index) {
        // Supplies console-specific resources for the code hint and the dialog's help message.
        ConsoleSettings settings = new ConsoleSettings(this);
        final EditText nameView = new EditText(this);
        final EditText codeView = new EditText(this);
        nameView.setHint(R.string.string_cheat_name);
        codeView.setHint(settings.getCheatCodeSampleRes());
        // Editing starts from the stored name and code at that index.
        if (index >= 0) {
            nameView.setText(cheats.names.get(index));
            codeView.setText(cheats.codes.get(index));
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameView);
        layout.addView(codeView);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.item_playing_menu_cheat)
                .setMessage(settings.getCheatHelpMessageRes())
                .setView(layout)
                .setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new cheat is passed as enabled, with index 0 and USER_ADD. An edit
                        // keeps the cheat's current enabled flag and passes its own index with
                        // USER_UPDATE. A false return shows an error toast.
                        boolean added = index < 0
                                ? cheats.addCheat(nameView.getText().toString(), codeView.getText().toString(), true, 0, CheatManager.CheatOperation.USER_ADD)
                                : cheats.addCheat(nameView.getText().toString(), codeView.getText().toString(), cheats.enabled.get(index), index, CheatManager.CheatOperation.USER_UPDATE);
                        if (!added) {
                            ToastCompat.makeText(CheatActivity.this, R.string.string_cheat_code_error, Toast.LENGTH_SHORT).show();
                        }
                        // Runs after both success and failure, so the rows always match the
                        // manager's lists.
                        refreshList();
                    }
                })
                .setNegativeButton(R.string.string_cancel, null);
        // Delete is offered only for an existing cheat; the add dialog has no neutral button.
        if (index >= 0) {
            builder.setNeutralButton(R.string.string_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cheats.removeCheat(index);
                    refreshList();
                }
            });
        }
        builder.show();
    }
}
