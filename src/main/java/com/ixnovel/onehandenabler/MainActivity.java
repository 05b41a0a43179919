/*
 * Runs a single screen for changing the display overscan through a root shell with `wm overscan`,
 * so the usable screen area can be shrunk on any side. The screen checks for root first, then
 * fills a spinner from presets kept in a text file in app storage. `presetname` and `preset` are
 * parallel lists, with a placeholder at index 0 in each. The save, reset and switch handlers build
 * `wm overscan` commands from the four text fields. The floating button appends a named preset and
 * rewrites the whole file through `WritePreset`; `ReadPreset` loads the file back at start.
 */
package com.ixnovel.onehandenabler;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ObservableScrollView;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Switch;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class MainActivity extends AppCompatActivity {
    /**
     * Overscan sides as text, where "0" means an empty field; the save and preset handlers both
     * refill these from the fields before use.
     */
    String up="0", down="0", left="0", right="0";
    /**
     * 1 when a su binary is found, else 0; it only gates the later root-access toast.
     */
    int root=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.app_barhome);
        setSupportActionBar(toolbar);
        final List<String> presetname = new ArrayList();
        final List<String> preset = new ArrayList();
        ObservableScrollView observableScrollView = findViewById(R.id.obscrview);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.attachToScrollView(observableScrollView);
        final Switch princswitch = findViewById(R.id.switchonehand);
        final LinearLayout layouthide = findViewById(R.id.layouthide);
        final LinearLayout layoutsave = findViewById(R.id.layoutsave);
        final Button save = findViewById(R.id.buttonsave);
        final EditText edup = findViewById(R.id.editTexttop);
        final EditText eddown = findViewById(R.id.editTextbottom);
        final EditText edleft = findViewById(R.id.editTextleft);
        final EditText edright = findViewById(R.id.editTextright);
        final CheckBox restoreboot = findViewById(R.id.checkBoxRestoreboot);
        final ImageButton restoredefault = findViewById(R.id.buttonreset);
        final Spinner spinner = findViewById(R.id.spinner);
        if(RootTools.isRootAvailable()){
            root=1;
        }else{
            root=0;
            // Without su no command can run, so the dialog offers to uninstall the app; the screen
            // still loads after it is shown.
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.noroottx))
                    .iconRes(R.drawable.norooticon)
                    .theme(Theme.LIGHT)
                    .content(getString(R.string.notrootmsg))
                    .positiveText(getString(R.string.oknorootmsg))
                    .neutralText(getString(R.string.uninstall))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Intent.ACTION_DELETE);
                            // ACTION_DELETE with a "package:" URI asks the system to uninstall
                            // this package.
                            intent.setData(Uri.parse("package:" + "com.ixnovel.onehandenabler"));
                            startActivity(intent);
                        }
                    }).show();

        }
        // isAccessGiven asks for root access; the toast is shown only when su exists but access
        // was refused.
        if(!RootTools.isAccessGiven() && root==1){
            Toast.makeText(getApplicationContext(), R.string.rootaccessdenied, Toast.LENGTH_LONG).show();
        }
        // Starts checked on every launch rather than from the stored "restoreboot" value.
        restoreboot.setChecked(true);
        // Index 0 in both lists is a placeholder whose values "0/0/0/0/" clear all four fields
        // when chosen, keeping spinner positions equal to `preset` indices.
        presetname.add(getResources().getString(R.string.presetselect));
        preset.add("0/0/0/0/");
        // Each stored line is "name=values" and is split at the last "=" into a spinner name and
        // a value string, as a name may hold "=" and values never do. A line that fails to split
        // is logged and skipped.
        for(int i=0; i<ReadPreset().size();i++){
            try {
                // The lookahead matches only an "=" with no later "=", so "a=b=10/0/5/0/" gives
                // name "a=b" and values "10/0/5/0/"; a line with no "=" gives a one-element array
                // and temp[1] throws.
                String[] temp = ReadPreset().get(i).split("=(?=[^=]*$)");
                preset.add(temp[1]);
                presetname.add(temp[0]);
            } catch (Exception e) {
                Log.v("OneHandEnabler","Unable to read preset: "+e.toString());
            }
        }
        Log.v("BSI",ReadPreset().toString());

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, presetname);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Values are stored as "up/down/left/right/"; split drops the trailing empty part,
                // so "10/0/5/0/" gives four items and "0" entries are shown as empty fields.
                String[] dati = preset.get(position).split("/");
                if(dati[0].equals("0")) { edup.setText("");}else{edup.setText(dati[0]);}
                if(dati[1].equals("0")) { eddown.setText("");}else{eddown.setText(dati[1]);}
                if(dati[2].equals("0")) { edleft.setText("");}else{edleft.setText(dati[2]);}
                if(dati[3].equals("0")) { edright.setText("");}else{edright.setText(dati[3]);}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Sets the starting visibility from the switch state; hide(false) hides the button with no
        // animation, since nothing is on screen yet.
        if(princswitch.isChecked()){layouthide.setVisibility(View.VISIBLE); layoutsave.setVisibility(View.VISIBLE); fab.show();}else{layouthide.setVisibility(View.GONE); layoutsave.setVisibility(View.GONE);fab.hide(false);}
        princswitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // Switching off hides the controls and the button and also resets overscan to the
                // device default, so turning the feature off undoes any applied values.
                if(princswitch.isChecked()){layouthide.setVisibility(View.VISIBLE); layoutsave.setVisibility(View.VISIBLE); fab.show();}else{fab.hide();layouthide.setVisibility(View.GONE); layoutsave.setVisibility(View.GONE);

                    Command command = new Command(0, "wm overscan reset");
                    try {
                        // getShell(true) opens or reuses a root shell and add queues the command
                        // on it; failing to get a shell or being refused root only shows a toast.
                        RootTools.getShell(true).add(command);
                    } catch (IOException | TimeoutException e) {
                        Toast.makeText(getApplicationContext(), R.string.noroot, Toast.LENGTH_LONG).show();
                    } catch (RootDeniedException e) {
                        Toast.makeText(getApplicationContext(), R.string.rootaccessdenied, Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields become "0" so every side has a number for parseInt below.
                if(eddown.getText().toString().equals("")){down = "0";}else{ down = eddown.getText().toString(); }
                if(edup.getText().toString().equals("")){ up = "0";}else{ up = edup.getText().toString(); }
                if(edleft.getText().toString().equals("")){ left = "0";}else{ left = edleft.getText().toString(); }
                if(edright.getText().toString().equals("")){ right = "0";}else{ right = edright.getText().toString(); }
                // The "restoreboot" flag is stored on each save; the boot receiver reads it from
                // the same "Dati" preferences.
                if(restoreboot.isChecked()) {
                    SharedPreferences sharedPref = getSharedPreferences("Dati", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("restoreboot", 1);
                    editor.apply();
                }else{
                    SharedPreferences sharedPref = getSharedPreferences("Dati", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("restoreboot", 0);
                    editor.apply();
                }
                String command1;
                try {
                    // wm overscan takes left,top,right,bottom, so up=10, down=0, left=5, right=0
                    // gives "wm overscan 5,10,0,0"; parseInt lets only integers into the command,
                    // and any other text ends the click without running anything.
                    command1 = "wm overscan " + Integer.parseInt(left) + "," + Integer.parseInt(up) + ","
                            + Integer.parseInt(right) + "," + Integer.parseInt(down);
                } catch (NumberFormatException e) {
                    Log.v("OneHandEnabler", "Invalid overscan value: " + e.toString());
                    return;
                }
                Command command = new Command(0, command1);
                try {
                    RootTools.getShell(true).add(command);
                } catch (IOException | TimeoutException e) {
                    Toast.makeText(getApplicationContext(),  R.string.noroot, Toast.LENGTH_LONG).show();
                } catch (RootDeniedException e) {
                    Toast.makeText(getApplicationContext(), R.string.rootaccessdenied, Toast.LENGTH_LONG).show();
                }
            }
        });
        restoredefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets overscan to the device default without changing the fields or stored
                // presets.
                Command command = new Command(0, "wm overscan reset");
                try {
                    RootTools.getShell(true).add(command);
                } catch (IOException | TimeoutException e) {
                    Toast.makeText(getApplicationContext(), R.string.noroot, Toast.LENGTH_LONG).show();
                } catch (RootDeniedException e) {
                    Toast.makeText(getApplicationContext(), R.string.rootaccessdenied, Toast.LENGTH_LONG).show();
                }
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts saved presets by leaving out the placeholder; with two saved presets the
                // list size is 3, so the suggested name ends in " 2".
                String presname=String.valueOf(presetname.size()-1);
                final MaterialDialog fabd = new MaterialDialog.Builder(MainActivity.this)
                        .title(R.string.savepreset)
                        .content(R.string.givenamepreset)
                        .theme(Theme.LIGHT)
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .input(getResources().getString(R.string.presetname),getResources().getString(R.string.preset)+" "+presname, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // The name and its values are appended together so both lists keep
                                // the same index for each preset.
                                presetname.add(String.valueOf(input));
                                if(eddown.getText().toString().equals("")){down = "0";}else{ down = eddown.getText().toString(); }
                                if(edup.getText().toString().equals("")){ up = "0";}else{ up = edup.getText().toString(); }
                                if(edleft.getText().toString().equals("")){ left = "0";}else{ left = edleft.getText().toString(); }
                                if(edright.getText().toString().equals("")){ right = "0";}else{ right = edright.getText().toString(); }
                                // Same "up/down/left/right/" format that the spinner handler
                                // splits, for example "10/0/5/0/".
                                preset.add(up+"/"+down+"/"+left+"/"+right+"/");
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, presetname);
                                // A new adapter makes the spinner show the added name.
                                spinner.setAdapter(adapter);
                                // Passes the live lists; WritePreset removes and then re-adds the
                                // placeholders, so both lists must still be in step here.
                                WritePreset(presetname,preset);
                            }
                        }).show();
                fabd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        fabd.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Removes the index 0 placeholders so that only user presets are written, then puts them back
     * at index 0 to line up the spinner and the `preset` list again. Both lists are changed in
     * place and must be the same length.
     */
    void WritePreset(List<String> presetname, List<String> preset){
        boolean success=true;
        presetname.remove(0);
        preset.remove(0);
        File path = new File(getFilesDir(), "OneHandEnabler");
        if (!path.exists()) {
            success=path.mkdirs();
        }
        if (success) {
            Log.v("BSI",preset.toString()+" Nomi: "+presetname.toString());


            File myfile = new File(path,"Preset.txt");
            try {
                // FileWriter without append truncates the file, so each save rewrites every preset
                // as one "name=values" line.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(myfile));
                for(int i=0; i<preset.size();i++) {
                    bufferedWriter.write(presetname.get(i) + "=" + preset.get(i) + "\n");
                }
                bufferedWriter.close();
            } catch(IOException e) {
                Log.e("BSI","File Write error: "+e.toString());
            }
            presetname.add(0,getResources().getString(R.string.presetselect));
            preset.add(0,"0/0/0/0/");
        }
    }

    /**
     * Returns every line of Preset.txt in order. It returns an empty list when the file is
     * missing, and if a read fails partway it returns only the lines read before the error.
     */
    List<String> ReadPreset(){
        List<String> PresList = new ArrayList<String>();

        if(new File(getFilesDir()+"/OneHandEnabler/Preset.txt").exists()){
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File(getFilesDir()+"/OneHandEnabler/Preset.txt")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                        PresList.add(aLine);
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return PresList;
    }
}
