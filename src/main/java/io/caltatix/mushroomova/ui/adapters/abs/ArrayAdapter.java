/*
 * Backs a ListView or similar widget with a list of items, creating one view holder per row by
 * reflection from the holder class given to the constructor. getView either builds a holder and
 * stores it as the row view's tag, or takes it back from a recycled view's tag, then binds the
 * item. The data methods replace or append a private copy of the list. setData does not notify,
 * while the other data methods call notifyDataSetChanged. A progress flag can mark only the last
 * row.
 */
package io.caltatix.mushroomova.ui.adapters.abs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import io.caltatix.mushroomova.ui.views.abs.AbsViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ArrayAdapter - базовый адаптер для списков
 *
 * Ставит холдер тэгом на view, что позволяет переиспользовать view и ссылаться на внутренние объекты
 * через единственный тэг
 */
public class ArrayAdapter<D, VH extends AbsViewHolder<D>> extends BaseAdapter {

    /** Управление видимостью прогресса в элементе */
    public interface ItemProgressVisibilityListener {
        void setProgressVisible(boolean visible);
    }

    /** Слушатель кликов по виджетам нод */
    public interface OnViewInItemClickListener {
        void onViewInItemClick(View viewInItemClicked, int position);
    }

    /**
     * Null until setData, updateData or addData runs; counting and lookups treat null as an empty
     * list.
     */
    protected List<D> mItems;

    /**
     * Every method that sets or appends data resets this to false, so progress turned on by
     * showLastItemProgress disappears when new items arrive.
     */
    private boolean showProgress = false;

    private OnViewInItemClickListener mOnViewInItemClickListener;

    /**
     * Must declare a constructor taking a single ViewGroup, because getView calls it reflectively.
     */
    private Class<VH> mViewHolderClass;

    public ArrayAdapter(Class<VH> viewHolderClass) {
        mViewHolderClass = viewHolderClass;
    }

    /* Считаем количество элементов данных, с учетом null */
    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /* Доставам элемент данных */
    @Override
    public D getItem(int position) {
        // A missing list or an out-of-range position gives null, which getView treats as a row to
        // leave unbound.
        return mItems != null && position >= 0 && position < mItems.size()
                ? mItems.get(position) : null;
    }

    /* Получаем ID объекта - просто позиция */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes after sort or after the data is replaced.
        return position;
    }

    /**
     * Создаем или переиспользуем view
     *
     * Если view переиспользуется, то получаем холдер из тэга, иначе конструируем новый
     */
    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        VH holder = null;
        View view = convertView;

        if(view == null){
            try {
                // The holder's constructor supplies itemView; tagging that view lets a recycled
                // convertView hand back the same holder. Any reflection failure is rethrown as
                // RuntimeException.
                holder = mViewHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
                view = holder.itemView;
                view.setTag(holder);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            holder = (VH) view.getTag();
        }

        D data = getItem(position);
        // Returning early leaves a recycled row showing whatever it was last bound to.
        if (data == null || holder == null)
            return view;

        changeItemProgressVisibility(holder, position);

        if (mOnViewInItemClickListener != null)
            holder.setOnViewsInItemClickListener(new OnClickRedirector(position));

        holder.bindData(data, position);

        return holder.itemView;
    }

    /* Выпадающий список использует те же view, что и основной */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    /* Сортировка элементов с обновлением списка */
    protected void sort(Comparator<D> comparator) {
        if(mItems != null && mItems.size() > 0){
            Collections.sort(mItems, comparator);
            notifyDataSetChanged();
        }
    }

    private void changeItemProgressVisibility(VH holder, int position) {
        if (holder == null)
            return;

        // Example: with 10 items and showProgress true, only position 9 shows progress. Every
        // other row is told to hide it, which also resets recycled rows.
        holder.setProgressVisible(showProgress && position == getCount() - 1);
    }

    public void setOnViewInItemClickListener(OnViewInItemClickListener l) {
        mOnViewInItemClickListener = l;
    }

    public List<D> getItems() {
        return mItems;
    }

    public void setData(List<D> data) {
        showProgress = false;
        // Copies the list, so later changes to the caller's list do not reach the adapter. A null
        // argument throws.
        mItems = new ArrayList<>(data);
    }

    public void updateData(List<D> data) {
        showProgress = false;
        mItems = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    public void addData(List<D> data) {
        showProgress = false;

        // Appends to the existing copy. When there is none yet, or it is empty, a new copy is
        // started instead.
        if(mItems != null && mItems.size() > 0){
            mItems.addAll(data);
        } else {
            mItems = new ArrayList<>(data);
        }

        notifyDataSetChanged();
    }

    public void showLastItemProgress(boolean show){
        showProgress = show;
        notifyDataSetChanged();
    }

    public void clear() {
        // isEmpty comes from BaseAdapter and checks getCount, so a null list is skipped rather
        // than dereferenced.
        if(!isEmpty()){
            mItems.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Remembers the position it was bound with and forwards clicks on an item's widgets, with that
     * position, to the adapter's listener.
     */
    protected class OnClickRedirector implements View.OnClickListener {

        private int itemPosition;

        public OnClickRedirector(int itemsPosition) {
            this.itemPosition = itemsPosition;
        }

        @Override
        public void onClick(View v) {
            // The listener may have been set to null after this redirector was bound.
            if (mOnViewInItemClickListener != null)
                mOnViewInItemClickListener.onViewInItemClick(v, itemPosition);
        }
    }

}
