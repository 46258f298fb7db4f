/*
 * Gives every list screen one RecyclerView adapter, so each subclass only supplies its item layout
 * and fills an item's views. The base class inflates the views, applies the fixed width in grid
 * modes, and on every bind wires the item's click to the optional listener before calling bind().
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Base adapter of the item lists: one item layout for list and grid, where grid items (layout
 * types 1 and 3) take the given item width.
 */
public abstract class ItemAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    protected final Context context;
    protected final ArrayList<T> list;
    protected final String configName;
    protected final int itemWidth;
    protected final int layoutType;
    /**
     * This may be set or replaced at any time, because the click handler reads it at the moment of
     * the click.
     */
    private OnItemClickListener<T> itemClickListener;

    public ItemAdapter(Context context, ArrayList<T> list, String configName, int itemWidth, int layoutType) {
        this.context = context;
        this.list = list;
        this.configName = configName;
        this.itemWidth = itemWidth;
        this.layoutType = layoutType;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    protected abstract int getLayoutRes();

    protected abstract void bind(View itemView, T item);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(getLayoutRes(), parent, false);
        if (layoutType == 1 || layoutType == 3) {
            view.getLayoutParams().width = itemWidth;
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough here.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        T item = list.get(position);
        // The click handler is replaced on every bind, so a recycled view always reports the item
        // it currently shows.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(item);
            }
        });
        bind(holder.itemView, item);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list != null ? list.size() : 0;
    }
}
