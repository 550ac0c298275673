/*
 * Base for RecyclerView holders that show one item of type D. Subclasses fill their views in
 * bindData, while click and progress hooks work on any holder.
 */
package io.caltatix.mushroomova.ui.views.abs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbsViewHolder<D> extends RecyclerView.ViewHolder {

    public AbsViewHolder(ViewGroup itemView) {
        super(itemView);
    }

    public void setOnViewsInItemClickListener(View.OnClickListener onItemClickListener) {
        itemView.setOnClickListener(onItemClickListener);
    }

    public abstract void bindData(D item, int position);

    /**
     * Does nothing by default, so callers can invoke it on every holder; subclasses that show
     * progress override it.
     */
    public void setProgressVisible(boolean isVisible) {
        // not all inheritors must have progress.
    }

}
