/*
 * Builds the list rows for Product records, each showing the product name and its price formatted
 * through Functions. Like the other adapters, it reuses recycled row views and keeps their labels
 * in a static holder stored as the view tag.
 */
package com.braralor.myloans.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Product;
import com.braralor.myloans.utils.Functions;

import java.util.ArrayList;

public class ProductAdapter extends ArrayAdapter<Product> {
    Activity context;

    public ProductAdapter(Activity context, Product[] datos) {
        super(context, R.layout.product_list_item, datos);
        this.context = context;
    }

    public ProductAdapter(Activity context, ArrayList<Product> datos) {
        super(context, R.layout.product_list_item, datos);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View item = convertView;
        ProductAdapterHolder holder;

        // Labels are looked up only when a new row is inflated; recycled rows get them from the
        // tag.
        if (item == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            item = inflater.inflate(R.layout.product_list_item, null);

            holder = new ProductAdapterHolder();
            holder.lblProductName = item.findViewById(R.id.lblProductName);
            holder.lblProductPrice = item.findViewById(R.id.lblProductPrice);
            item.setTag(holder);
        } else {
            holder = (ProductAdapterHolder) item.getTag();
        }

        holder.lblProductName.setText(getItem(position).getName());
        // The price is shown without any currency symbol, unlike the loan and payment adapters.
        holder.lblProductPrice.setText(Functions.GetFloatValueWithTwoDecimals(getItem(position).getPrice()));

        return(item);
    }

    static class ProductAdapterHolder {
        TextView lblProductName;
        TextView lblProductPrice;
    }
}
