/*
 * Shows an editable list with one text field per Type and writes each edit straight back into that
 * Type's name, then calls the subclass hook. The row whose name equals the given string is dimmed
 * and cannot be edited. Each holder keeps the watcher from its last bind so a rebind can detach it
 * before refilling the field.
 */
package se.lorvito.lorvito;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.lorvito.lorvito.model.Type;

public abstract class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.MyViewHolder> {
    private final List<Type> typeList;
    /**
     * Name compared against each row's name; a matching row is disabled. A null value matches
     * nothing, because equals on a non-null name returns false.
     */
    private final String workdoneToday;

    public TypeAdapter(List<Type> typeList, String workdoneToday) {
        this.typeList = typeList;
        this.workdoneToday = workdoneToday;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.type, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The watcher of this holder's last bind goes first, so setText writes into no other Type.
        holder.type.removeTextChangedListener(holder.watcher);
        holder.type.setText(typeList.get(position).getName());
        // The null check covers rows whose name is unset; such rows stay editable.
        if (typeList.get(position).getName() != null && typeList.get(position).getName().equals(workdoneToday)) {
            holder.type.setEnabled(false);
            holder.type.setAlpha(0.7f);
        } else {
            holder.type.setEnabled(true);
            holder.type.setAlpha(1f);
        }

        // A listener is added on every bind and kept in the holder until its next bind.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the position captured at bind time and the whole field text, so each
                // keystroke overwrites the name rather than appending to it.
                typeList.get(position).setName(holder.type.getText().toString());
                datasetChanged();
            }
        };
        holder.type.addTextChangedListener(holder.watcher);
    }

    @Override
    public int getItemCount() {
        return typeList.size();
    }

    /**
     * Called after every text change, once per edit, not once per bind.
     */
    public abstract void datasetChanged();

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private EditText type;
        private TextWatcher watcher;

        public MyViewHolder(View view) {
            super(view);
            type = view.findViewById(R.id.type);
        }

        public EditText getType() {
            return type;
        }
    }
}
