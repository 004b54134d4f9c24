package com.dranerel.garudaindonesiaairlines.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dranerel.garudaindonesiaairlines.model.TicketModel;

import java.util.List;

/**
 * Ticket list in which each row shows TicketModel.toString, the passenger's full name.
 */
public class TicketAdapter extends ArrayAdapter<TicketModel> {

	public TicketAdapter(Context context, List<TicketModel> list) {
		super(context, android.R.layout.simple_list_item_1, list);
	}
}
