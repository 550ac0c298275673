/*
 * Serves a RecyclerView from a private copy of the items. It creates each holder by reflection
 * from the class passed in, then binds each item with a click redirector and a last-row progress
 * flag. RecyclerView calls onCreateViewHolder, then calls onBindViewHolder for each position,
 * which fetches the item through the bounds-checked getItem. setData only swaps the list.
 * updateData, addData, showLastItemProgress, sort and clear call notifyDataSetChanged, so every
 * row is rebound. Clicks reach the listener together with the adapter itself, so one listener can
 * tell several adapters apart.
 */
package io.caltatix.mushroomova.ui.adapters.abs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import io.caltatix.mushroomova.ui.views.abs.AbsViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Адаптер RecyclerArrayAdapter создан для расширения возможностей адаптера RecyclerView.Adapter
 */
public class RecyclerArrayAdapter<D, VH extends AbsViewHolder<D>> extends RecyclerView.Adapter<VH> {

    /**
     * Слушатель кликов по вью итемам
     */
    public interface OnViewInItemClickListener {
        void onViewInItemClick(RecyclerArrayAdapter adapter, View viewInItemClicked, int position);
    }

    /**
     * Null until data is first set; getItemCount, getItem and isEmpty all treat null as zero
     * items.
     */
    protected List<D> mItems;

    private boolean showProgress = false;

    protected OnViewInItemClickListener mOnViewInItemClickListener;

    /**
     * Must have a constructor taking one ViewGroup; onCreateViewHolder calls it reflectively.
     */
    private Class<VH> mViewsHolderClass;

    public RecyclerArrayAdapter(Class<VH> viewHolderClass) {
        mViewsHolderClass = viewHolderClass;
    }


    /**
     * Возвращает количество элементов данных
     */
    @Override
    public int getItemCount() {
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Создаем viewHolder
     */
    @Override
    @SuppressWarnings("unchecked")
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH holder = null;
        try {
            // viewType is ignored, so every row uses the same holder class. Reflection failures
            // are rethrown as RuntimeException.
            holder = mViewsHolderClass.getDeclaredConstructor(ViewGroup.class).newInstance(parent);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return holder;
    }

    /**
     * Холдер присоединяется к данным
     *
     * Проверяем, что холдер и элемент данных есть, и передаем элемент холдеру для отображения
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {

        D data = getItem(position);

        // Skipping a null item leaves the holder showing its previous contents.
        if(holder == null || data == null)
            return;

        changeItemProgressVisibility(holder, position);

        if(mOnViewInItemClickListener != null)
            holder.setOnViewsInItemClickListener(new OnClickRedirector(position));

        holder.bindData(data, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /* Сортировка элементов с обновлением списка */
    protected void sort(Comparator<D> comparator) {
        if(mItems != null && mItems.size() > 0){
            Collections.sort(mItems, comparator);
            // Sorts the adapter's own copy in place, so the list originally passed to setData,
            // updateData or addData keeps its order.
            notifyDataSetChanged();
        }
    }

    protected void changeItemProgressVisibility(VH holder, int position) {
        if(holder == null)
            return;

        // Example: with 5 items and showProgress true, only position 4 shows progress. With
        // showProgress false, every row hides it, which clears recycled holders.
        holder.setProgressVisible(showProgress && position == getItemCount() - 1);
    }


    /** =============================================================================================
     * ------------------------------------ ITEMS METHODS ----------------------------------------- */

    public void setOnViewInItemClickListener(OnViewInItemClickListener l) {
        mOnViewInItemClickListener = l;
    }

    public List<D> getItems() {
        return mItems;
    }

    /* Безопасно извлекаем элемент по позиции */
    public D getItem(int position) {
        // Returns null instead of throwing for negative or too-large positions, and when no list
        // exists.
        return mItems != null && position >= 0 && position < getItemCount()
                ? mItems.get(position) : null;
    }

    /**
     * Сетим данные, заменяем список новыми данными
     */
    public void setData(List<D> data) {
        showProgress = false;
        // Does not notify the RecyclerView, so the new items appear only after a later notify call
        // or a fresh attach. A null argument throws.
        mItems = new ArrayList<>(data);
    }

    /**
     * Перезаполняем список и сразу же нотифицим UI!
     */
    public void updateData(List<D> data) {
        showProgress = false;
        mItems = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    /**
     * Добавляем список новых данных, работает как append через добавление элементов
     */
    public void addData(List<D> data) {
        showProgress = false;

        // The new items go after the current ones. When no items exist yet, a fresh copy is made
        // instead. A null argument throws either way.
        if(mItems != null && mItems.size() > 0){
            mItems.addAll(data);
        } else {
            mItems = new ArrayList<>(data);
        }

        notifyDataSetChanged();
    }

    /**
     * Флаг показа прогресса на последнем элементе списка
     */
    public void showLastItemProgress(boolean show){
        // Rebinds every row so the flag follows the current last position.
        showProgress = show;
        notifyDataSetChanged();
    }

    public boolean isEmpty(){
        return getItemCount() == 0;
    }

    public void clear() {
        // The guard keeps a null list from being dereferenced.
        if(!isEmpty()){
            mItems.clear();
            notifyDataSetChanged();
        }
    }



    /* Перенаправляет клик по виджету элемента в слушатель адаптера вместе с позицией */
    protected class OnClickRedirector implements View.OnClickListener {

        private int itemPosition;

        public OnClickRedirector(int itemsPosition) {
            this.itemPosition = itemsPosition;
        }

        @Override
        public void onClick(View v) {
            // Passes RecyclerArrayAdapter.this so the listener can tell which adapter the click
            // came from.
            if (mOnViewInItemClickListener != null)
                mOnViewInItemClickListener.onViewInItemClick(
                    RecyclerArrayAdapter.this,
                    v,
                    itemPosition
                );
        }
    }

}
