/*
 * Fills one list row per IndicesBean with the index name and level, the change, volume, value,
 * high and low, plus percentages computed from those strings. getView inflates or recycles a row,
 * reads the cached IndicesView from the row's tag, then parses the bean's numeric strings and sets
 * the text, the colours and an up or down arrow.
 */
package com.rensatra.eclear.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.eclear.Beans.IndicesBean;
import com.rensatra.eclear.R;
import com.rensatra.eclear.ViewHolder.IndicesView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class IndicesCustomBaseAdapter extends BaseAdapter {
    Context context;
    ArrayList<IndicesBean> arrList;

    /**
     * Holds the holder of the row being bound; every getView call replaces it before use.
     */
    IndicesView holder = new IndicesView();

    public IndicesCustomBaseAdapter(Context context, ArrayList<IndicesBean> arrList) {
        this.context = context;
        this.arrList = arrList;
    }

    @Override
    public int getCount() {
        return arrList.size();
    }

    @Override
    public Object getItem(int i) {
        return arrList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids don't tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        // A row is inflated only when the list offers no recycled view. Its child views are looked
        // up once and cached in the tag, and recycled rows reuse that tag without calling
        // findViewById again.
        if (view == null) {
            view = mInflater.inflate(R.layout.listitem_indices, null);
            holder = new IndicesView();

            holder.mainIndexName = (TextView) view
                    .findViewById(R.id.mainIndexName);
            holder.mainIndex = (TextView) view
                    .findViewById(R.id.mainIndex);
            holder.mainIndexChange = (TextView) view
                    .findViewById(R.id.mainIndexChange);
            holder.mainIndexChangePercentage = (TextView) view
                    .findViewById(R.id.mainIndexChangePercentage);
            holder.mainVolume = (TextView) view
                    .findViewById(R.id.mainVolume);
            holder.mainValue = (TextView) view
                    .findViewById(R.id.mainValue);
            holder.mainHigh = (TextView) view
                    .findViewById(R.id.mainHigh);
            holder.mainHighChange = (TextView) view
                    .findViewById(R.id.mainHighChange);
            holder.mainHighChangePercentage = (TextView) view
                    .findViewById(R.id.mainHighChangePercentage);
            holder.mainLow = (TextView) view
                    .findViewById(R.id.mainLow);
            holder.mainLowChange = (TextView) view
                    .findViewById(R.id.mainLowChange);
            holder.mainLowChangePercentage= (TextView) view
                    .findViewById(R.id.mainLowChangePercentage);
            holder.highLowArrow=(ImageView) view
                    .findViewById(R.id.highLowArrow);
            view.setTag(holder);
        } else {

            holder = (IndicesView) view.getTag();
        }

       holder.mainIndexName.setText(arrList.get(position).getIndexName());
        holder.mainIndex.setText(arrList.get(position).getIndex());

        // df prints two decimals without grouping (12345.6 gives 12345.60); df1 adds comma groups
        // of three (12345.6 gives 12,345.60).
        DecimalFormat df = new DecimalFormat("##0.00");
        DecimalFormat df1 = new DecimalFormat("##,##0.00");

        // Change divided by index level; commas are removed from the level only, and a string
        // Double.parseDouble can't read throws NumberFormatException. Example: change "-12.5" over
        // index "1,250.00" gives -0.01, which the next line turns into -1.0.
        Double mainIndexChangePercentage = Double.parseDouble(arrList.get(position).getIndexChange())/Double.parseDouble(arrList.get(position).getIndex().replace(",","")) ;
        mainIndexChangePercentage=mainIndexChangePercentage*100;

        // Direction comes from the text of the change, not its parsed value: any "-" picks the
        // downward arrow and pink, otherwise upward and green. The shown percentage always loses
        // its minus, so -1.0 prints as "(1.00%)".
        if (arrList.get(position).getIndexChange().contains("-")) {
            holder.highLowArrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.downward));
            holder.mainIndexChange.setTextColor(context.getResources().getColor(R.color.pink));
            holder.mainIndexChange.setText(arrList.get(position).getIndexChange().replace("-", ""));
            holder.mainIndexChangePercentage.setTextColor(context.getResources().getColor(R.color.pink));
            holder.mainIndexChangePercentage.setText("("+ df.format(mainIndexChangePercentage).replace("-", "") + "%)");
        } else {
            holder.highLowArrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
            holder.mainIndexChange.setTextColor(context.getResources().getColor(R.color.green));
            holder.mainIndexChange.setText(arrList.get(position).getIndexChange());
            holder.mainIndexChangePercentage.setTextColor(context.getResources().getColor(R.color.green));
            holder.mainIndexChangePercentage.setText("("+ df.format(mainIndexChangePercentage).replace("-", "") + "%)");
        }

        holder.mainVolume.setText(arrList.get(position).getMarketVolume());
        holder.mainValue.setText(arrList.get(position).getValue());
        // High and low are shown with comma grouping and their changes with df; the high change
        // keeps its sign, while the low change has "-" removed before parsing.
        holder.mainHigh.setText(df1.format(Double.parseDouble(arrList.get(position).getHigh())));
        holder.mainHighChange.setText(df.format(Double.parseDouble(arrList.get(position).getHighChange())));

        // Same fraction as the index percentage, taken over the high with commas removed.
        Double mainHighChangePercentage = Double.parseDouble(arrList.get(position).getHighChange())/Double.parseDouble(arrList.get(position).getHigh().replace(",","")) ;
        mainHighChangePercentage=mainHighChangePercentage*100;

        holder.mainHighChangePercentage.setText("("+df.format(mainHighChangePercentage).replace("-", "")+"%)");
        holder.mainLow.setText(df1.format(Double.parseDouble(arrList.get(position).getLow())));
        holder.mainLowChange.setText(df.format(Double.parseDouble(arrList.get(position).getLowChange().replace("-", ""))));

        // Parses the low change with its sign; only the formatted percentage text loses the minus.
        Double mainLowChangePercentage = Double.parseDouble(arrList.get(position).getLowChange())/Double.parseDouble(arrList.get(position).getLow().replace(",","")) ;
        mainLowChangePercentage=mainLowChangePercentage*100;

        holder.mainLowChangePercentage.setText("("+df.format(mainLowChangePercentage).replace("-", "")+"%)");

        return view;
    }
}
