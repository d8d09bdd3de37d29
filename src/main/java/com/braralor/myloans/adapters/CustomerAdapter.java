/*
 * Builds the list rows for Customers records, each showing a name, the address and an optional
 * round picture. getView reuses recycled row views and keeps their child views in a static holder
 * stored as the view tag, so findViewById runs only when a row is first inflated. Pictures are
 * decoded from the customer's stored image path through Functions.
 */
package com.braralor.myloans.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralor.myloans.R;
import com.braralor.myloans.db.entities.Customers;
import com.braralor.myloans.utils.Functions;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;

public class CustomerAdapter extends ArrayAdapter<Customers> {
    Activity context;
    /**
     * Holds the bitmap decoded for the row being bound; it is shared by every getView call, so it
     * only has meaning during one call.
     */
    Bitmap bm = null;

    public CustomerAdapter(Activity context, Customers[] datos) {
        super(context, R.layout.customer_list_item, datos);
        this.context = context;
    }

    public CustomerAdapter(Activity context, ArrayList<Customers> datos) {
        super(context, R.layout.customer_list_item, datos);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View item = convertView;
        CustomerAdapterHolder holder;

        // A null convertView means the list has no row to recycle, so a new one is inflated and
        // its child views are looked up once.
        if (item == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            item = inflater.inflate(R.layout.customer_list_item, null);

            holder = new CustomerAdapterHolder();
            holder.lblCustomer = item.findViewById(R.id.lblCustomerName);
            holder.imageView = item.findViewById(R.id.imgCustomer);
            holder.lblCi = item.findViewById(R.id.lblCustomerCI);


            item.setTag(holder);
        } else {
            holder = (CustomerAdapterHolder) item.getTag();
        }

        Customers selectedObject = getItem(position);

        holder.lblCustomer.setText(selectedObject.getName());

        // The second label shows the customer's address, not an identity number.
        holder.lblCi.setText(selectedObject.getAddress());

        holder.lblCustomer.setTextColor(Color.parseColor("#007A39"));

        // check if the customer has an image
        if(!selectedObject.getImg_path().equals("null")){
            // Runs only when the stored path is not the literal text "null", with 100 and 100
            // passed as the size to decode at.
            bm = Functions.decodeSampledBitmapFromResource(selectedObject.getImg_path(), 100,100);
            holder.imageView.setImageBitmap(bm);
            if (bm != null && !bm.isRecycled()) {
                bm = null;
            }
        } else {
            // Clears the picture so a recycled row does not keep showing the previous customer's
            // image.
            holder.imageView.setImageDrawable(null);
        }

        return item;
    }

    static class CustomerAdapterHolder {
        TextView lblCustomer;
        CircularImageView imageView;
        TextView lblCi;
    }
}
