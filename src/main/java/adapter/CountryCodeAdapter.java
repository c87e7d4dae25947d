/*
 * Binds a list of country entries to RecyclerView rows that show each name and code. A tap on a
 * row goes to the single registered listener with the row's position, code and name. The
 * constructor keeps the caller's list rather than a copy, so changes to that list appear only
 * after the caller notifies the adapter.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltatec.NSSA.R;
import com.meltatec.NSSA.model.CountryCodeSelectModel;

import java.util.List;

/**
 * Country rows for MobileNumberSelectionActivity: name and "+code"; a tap reports the row.
 */
public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, String countryCode, String countryName);
    }

    private final List<CountryCodeSelectModel> list;
    /**
     * Stays null until setOnItemClickListener is called, and taps are ignored while it is null.
     */
    private OnItemClickListener listener;

    public CountryCodeAdapter(List<CountryCodeSelectModel> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CountryCodeSelectModel model = list.get(position);
        holder.name.setText(model.getName());
        holder.code.setText(model.getCode());
        // The position is read from the holder at tap time instead of being captured during this
        // bind, so a row that has moved since binding still reports the entry it now shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                int pos = holder.getAdapterPosition();
                listener.onItemClick(pos, list.get(pos).getCode(), list.get(pos).getName());
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView code;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_country_name);
            code = itemView.findViewById(R.id.tv_country_code);
        }
    }
}
