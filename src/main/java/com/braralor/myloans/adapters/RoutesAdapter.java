/*
 * Shows JsonRoutes entries in a list, one row per route with its name, built from the routes_item
 * layout. Rows are reused through a holder kept in the view tag, and row backgrounds alternate by
 * position.
 */
package com.braralor.myloans.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralor.myloans.R;
import com.braralor.myloans.web.JsonEntities.JsonRoutes;

import java.util.ArrayList;

public class RoutesAdapter extends ArrayAdapter<JsonRoutes>{

	Activity context;


	public RoutesAdapter(Activity context, JsonRoutes[] rutas) {
        super(context, R.layout.routes_item, rutas);
        this.context = context;
    }
        
        public RoutesAdapter(Activity context, ArrayList<JsonRoutes> rutas) {
            super(context, R.layout.routes_item, rutas);
            this.context = context;
        }
	
	
	 
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        RoutesAdapterHolder holder;
        
        // A null convertView means there is no recycled row, so one is inflated and its TextView
        // is cached in a holder tag; later binds of that row then skip findViewById.
        if(item == null) {
        	LayoutInflater inflater = context.getLayoutInflater();
        	item = inflater.inflate(R.layout.routes_item, null);

        	 holder = new RoutesAdapterHolder();
        	holder.lblroute_name = item.findViewById(R.id.tv_route_name);
                
                item.setTag(holder);
        }else{
        	holder=(RoutesAdapterHolder)item.getTag();
        }
        
        holder.lblroute_name.setText(getItem(position).getName());

        int color = context.getResources().getColor(R.color.colorBackList);
        int colorW = Color.WHITE;

        // Odd positions such as 1 and 3 get white, and even ones get colorBackList. Both branches
        // set a color, so a recycled row never keeps its previous shade.
        if ((position&1) ==1) {    // Use 1, since zebra will skip odd rows
            item.setBackgroundColor(colorW);
        } else {
            item.setBackgroundColor(color);
        }

        return(item);
    }
      
    static class RoutesAdapterHolder {
    	TextView lblroute_name;
    }
}
