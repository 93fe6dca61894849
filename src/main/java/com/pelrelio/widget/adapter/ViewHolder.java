package com.pelrelio.widget.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewHolder 类
 * 为 View 提供尽量重复使用的服务
 */
public class ViewHolder {

    private View rootView;
    @SuppressWarnings("unused")
    private int position;
    private SparseArray<View> views;
    private LayoutInflater inflater;

    /**
     * 构造函数
     * @param context the context
     * @param parent the parent view group
     * @param itemLayoutId the layout (inflated) id
     */
    public ViewHolder(Context context, ViewGroup parent, int itemLayoutId){
        this.inflater = LayoutInflater.from(context);
        this.views = new SparseArray<>();
        try {
            // With attachToRoot false, parent only supplies layout params. The view comes back
            // unattached, as AdapterView requires.
            this.rootView = inflater.inflate(itemLayoutId, parent, false);
        }catch(InflateException e){
            throw e;
        }
        // The tag lets obtain() get this holder back from a recycled item view.
        rootView.setTag(this);
    }

    /**
     * get a instance of {@code ViewHolder}
     *
     * @param context   the context
     * @param view       the root view given by outer class(says adapter)
     * @param parent    the parent view group
     * @param itemLayoutId the item view id, which is a layout xml resource
     * @return holder the holder
     */
    public static ViewHolder obtain(Context context, View view, ViewGroup parent, int itemLayoutId) {
        //if the view is null, return a new instance, or return the holder
        if (view == null)
            return new ViewHolder(context, parent, itemLayoutId);
        else
            return (ViewHolder)view.getTag();
    }

    /**
     * get the root view of the holder
     *
     * @return the root view, which is a item (layout xml file)
     */
    public View getRootView(){
        return rootView;
    }

    /**
     * find the sub-view by {@code viewId} within the item view tree
     *
     * @param viewId the view's resource id
     * @return the view needed
     */
    public <T extends View> T findView(int viewId) {
        // Lookups are cached per id. A miss stores null, so that id is searched again on the next
        // call.
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            views.put(viewId, view); //将找到的 View 存入缓存表
        }
        // This is an unchecked cast: a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) view;
    }

    /**
     * set the position of the view holds
     * @param position the item position
     */
    public void setPosition(int position){
        this.position = position;
    }
}
