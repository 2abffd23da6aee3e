/*
 * Shows clients as rows with a name, a contact line and icons for debt and trust, reading five
 * parallel string lists at one position. The names list backs the ArrayAdapter, so its size sets
 * the row count. Each call inflates a fresh row, so icon visibility starts from the layout's
 * defaults. Flags are matched against the literal strings "yes", "no" and "null".
 */
package eu.raldeza.raldeza.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import eu.raldeza.raldeza.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class RegisterListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> client_name;
    private final ArrayList<String> client_debt;
    private final ArrayList<String> client_trusted;
    private final ArrayList<String> client_contacts_1;
    private final ArrayList<String> client_contacts_2;

    public RegisterListAdapter(
            Activity context,
            ArrayList<String> client_name,
            ArrayList<String> client_debt,
            ArrayList<String> client_trusted,
            ArrayList<String> client_contacts_1,
            ArrayList<String> client_contacts_2
    ) {
        super(context, R.layout.adapters_register, client_name);

        this.context = context;
        this.client_name = client_name;
        this.client_debt = client_debt;
        this.client_trusted = client_trusted;
        this.client_contacts_1 = client_contacts_1;
        this.client_contacts_2 = client_contacts_2;
    }

    @SuppressLint("ResourceType")
    @NotNull
    @Override
    public View getView(int position, View view, @NotNull ViewGroup parent)
    {
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is ignored and a new row is inflated each time, so nothing set for one
        // client can leak into another row.
        @SuppressLint({"ViewHolder", "InflateParams"}) View rowView = inflater.inflate(R.layout.adapters_register, null, true);

        ConstraintLayout client_ico = rowView.findViewById(R.id.client_ico);
        ImageView stop_ico = rowView.findViewById(R.id.stop_ico);
        ImageView contact_ico = rowView.findViewById(R.id.contact_ico);
        ImageView money_ico = rowView.findViewById(R.id.money_ico);
        TextView client_names = rowView.findViewById(R.id.client_name);
        TextView client_indentify = rowView.findViewById(R.id.client_indentify);

        // Only the exact string "yes" shows the money icon; any other value hides it.
        if(client_debt.get(position).equals("yes")) {
            money_ico.setVisibility(View.VISIBLE);
        } else {
            money_ico.setVisibility(View.GONE);
        }

        // A trusted value other than "yes" or "no" matches neither branch, leaving the background
        // and both icons as the freshly inflated layout defines them.
        if(client_trusted.get(position).equals("yes")) {
            client_ico.setBackgroundResource(R.drawable.borders_cube);
            stop_ico.setVisibility(View.GONE);
            contact_ico.setVisibility(View.VISIBLE);
        } else if(client_trusted.get(position).equals("no")) {
            client_ico.setBackgroundResource(R.drawable.borders_cube_red);
            stop_ico.setVisibility(View.VISIBLE);
            contact_ico.setVisibility(View.GONE);
        }

        client_names.setText(client_name.get(position));
        // Chooses the contact line: the first contact unless it is the text "null", else the
        // second contact unless it is "null", else an empty string. For example, first "null" and
        // second "555" shows "555", and both "null" shows nothing.
        if(!client_contacts_1.get(position).equals("null")) {
            client_indentify.setText(client_contacts_1.get(position));
        }
        if(client_contacts_1.get(position).equals("null") && !client_contacts_2.get(position).equals("null")) {
            client_indentify.setText(client_contacts_2.get(position));
        }
        if(client_contacts_1.get(position).equals("null") && client_contacts_2.get(position).equals("null")) {
            client_indentify.setText("");
        }

        return rowView;
    }
}
