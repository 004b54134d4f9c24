/*
 * Loads side-menu entries from a JSON asset into NavigationModel objects once, at construction.
 * Each entry is shown as a title row, indented by its menu level and tinted by its optional
 * background colour. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dranerel.garudaindonesiaairlines.R;
import com.dranerel.garudaindonesiaairlines.model.NavigationModel;

import id.co.asyst.mobile.android.log.Logger;
import id.co.asyst.mobile.android.utils.CommonUtils;
import id.co.asyst.mobile.android.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import me.architania.archlib.view.TypefaceTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationListViewAdapter extends BaseAdapter {
    private Context context;
    /**
     * Default asset name; initialize prefixes it with the json/ folder.
     */
    private static final String JSON_PATH = "left_navigation.json";
    private static final String TAG_DATA = "data";

    private List<NavigationModel> navigationModels = new ArrayList<>();

    public NavigationListViewAdapter(Context context) {
        initialize(context, JSON_PATH);
    }

    public NavigationListViewAdapter(Context context, String json_path) {
        initialize(context, json_path);
    }

    /**
     * Expects an object whose data array holds one object per entry, each mapped with
     * JsonUtils.jsonToClassMapping. Each caught exception only prints its trace. Entries mapped
     * before a failure stay in the list and later ones are dropped, leaving a shorter or empty
     * menu.
     */
    private void initialize(Context context, String jsonPath) {
        this.context = context;
        try {
            JSONArray jArr = new JSONObject(CommonUtils.getJsonFromAssets(context, "json/" + jsonPath)).getJSONArray(TAG_DATA);
            for (int i = 0; i < jArr.length(); i++) {
                navigationModels.add(
                        (NavigationModel) JsonUtils.jsonToClassMapping(jArr.getJSONObject(i), NavigationModel.class));
                Logger.log("navigationModels=>" + navigationModels.get(i).getTitle());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return navigationModels.size();
    }

    @Override
    public NavigationModel getItem(int position) {
        return navigationModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the title view and the row root so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TypefaceTextView text;
        View view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_side_menu, null, false);
            viewHolder = new ViewHolder();
            viewHolder.text = (TypefaceTextView) convertView.findViewById(R.id.textItem);
            viewHolder.view = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // FILL WITH VALUE
        NavigationModel model = navigationModels.get(position);


        viewHolder.text.setText(model.getTitle());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.text.getLayoutParams();

        // Left margin is the menu level times the default_space dimension in pixels, truncated to
        // int before multiplying: level 2 with a 12.5 px dimension gives 2 × 12 = 24 px. The other
        // three margins are kept as found.
        params.setMargins(
                model.getMenu() * (int) context.getResources().getDimension(R.dimen.default_space),
                params.topMargin, params.rightMargin, params.bottomMargin);

        viewHolder.text.setLayoutParams(params);

        // Both branches set a colour so a recycled row never keeps the previous entry's
        // background; parseColor takes strings such as #RRGGBB.
        if (model.getBackground() != null) {
            viewHolder.view.setBackgroundColor(Color.parseColor(model.getBackground()));
        } else {
            viewHolder.view.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
}
