/*
 * Shows a dialog for renaming a device: a name field, a list of four fixed room names from string
 * resources, and cancel and OK buttons. Tapping a room copies its name into the field, which
 * accepts at most 24 chars and passes through InputFilters.NameCharsFilter. initViews runs inside
 * the BaseDialog constructor and binds RenameViews and the RoomAdapter. After that, this
 * constructor sizes the window to 80% of the screen width and fills in the current name. Cancel
 * and OK each run their callback from setCallbacks, if set, then dismiss, and getDeviceName reads
 * the field's text.
 */
package com.pelrelio.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.widget.common.recycleview.DividerItemDecoration;
import com.nordaren.utils.InputFilters;

import java.util.ArrayList;
import java.util.List;

public class RenameDeviceDialog extends BaseDialog {

    CancelCallback cancelCallback;
    
    ConfirmListener confirmCallback;
    
    String deviceName;
    
    RoomAdapter adapter;
    
    /**
     * Assigned by initViews during the super constructor; it has no initializer, so that value is
     * kept.
     */
    RenameViews views;
    
    public RenameDeviceDialog(Context context, String name) {
        super(context, R.style.PwDialog, R.layout.device_rename);
        deviceName = name;
        
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
       
        window.setGravity(Gravity.CENTER);
        // 80% of the application display width in pixels, so a width of 1080 gives 864.
        lp.width = (int)(context.getApplicationContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
       
        window.setAttributes(lp);
        // Touches outside the dialog do not close it.
        setCanceledOnTouchOutside(false);
        
        // Set here rather than in initViews, because deviceName is still unset when initViews runs
        // from the super constructor.
        views.nameInput.setText(deviceName);

    }

	@Override
	public void initViews() {
	    // BaseDialog has already called setContentView, so the views can be found from the decor
	    // view.
	    views = new RenameViews(getWindow().getDecorView());
	    
	    // TextView applies its filters in setText as well, so the initial name and tapped room
	    // names are also cut to 24 chars and passed through NameCharsFilter.
	    InputFilter filters[] = new InputFilter[] {
	            new InputFilter.LengthFilter(24),
	            new InputFilters.NameCharsFilter()
	    };
	    views.nameInput.setFilters(filters);
	    Resources r = getContext().getResources();
	    // The order added here is the order shown in the list.
	    List<String> rooms = new ArrayList<String>();
	    rooms.add(r.getString(R.string.kitchen));
	    rooms.add(r.getString(R.string.bedroom));
	    rooms.add(r.getString(R.string.living_room));
        rooms.add(r.getString(R.string.dining_room));
	    views.roomList.setLayoutManager(new LinearLayoutManager(getContext()));
	    adapter = new RoomAdapter(getContext(), rooms);
	    views.roomList.setAdapter(adapter);
	    views.roomList.setItemAnimator(new DefaultItemAnimator());
	    views.roomList.addItemDecoration(new DividerItemDecoration(getContext(), 1));

	    views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelCallback != null) {
                    cancelCallback.onCancel();
                }
                // Dismisses whether or not a callback is set.
                dismiss();
            }
        });
	    views.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmCallback != null) {
                    confirmCallback.onConfirm();
                }
                dismiss();
            }
        });
	}

	/**
	 * Replaces both callbacks; a null one leaves that button doing only its dismiss.
	 */
	public void setCallbacks(CancelCallback cancelCallback,
            ConfirmListener confirmCallback) {
        this.cancelCallback = cancelCallback;
        this.confirmCallback = confirmCallback;
    }
	
	public String getDeviceName() {
	       
        String name = "";
        // Any exception while reading the field yields the empty string.
        try {
            name = views.nameInput.getText().toString();
        } catch (Exception e) { 
           
        }
        return name;
    }

	/**
	 * The name some callers use for getDeviceName.
	 */
	public String initContent() {
	    // BaseDialog's initContent is private, so this is a separate method that the constructor
	    // never calls.
	    return getDeviceName();
	}
	
	/**
	 * An inner class, so bindRoom can reach the dialog's views; a null room list becomes an empty
	 * one.
	 */
	class RoomAdapter extends RecyclerView.Adapter {
	    List<String> rooms;
	    Context context;
	    public RoomAdapter(Context context, List<String> rooms) {
            this.context = context;
            this.rooms = rooms;
            if (this.rooms == null) {
                this.rooms = new ArrayList<String>();
            }
        }
	    
        @Override
        public int getItemCount() {
            return this.rooms.size();
        }
        
        public RoomViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_prename, parent, false);
            return new RoomViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindRoom((RoomViewHolder) holder, position);
        }
        
        public void bindRoom(RoomViewHolder holder, final int position) {
            final String room = rooms.get(position);
            holder.nameText.setText(room);
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Replaces the whole field text with the room name.
                    views.nameInput.setText(room);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
            // The view type is ignored, and every row uses item_prename.
            return inflateViewHolder(arg0, arg1);
        }

    }
	
	/**
	 * Static, so it holds no reference to the dialog. The casts require vAll to be a LinearLayout
	 * and vText a TextView.
	 */
	private static class RoomViewHolder extends RecyclerView.ViewHolder {
	    private LinearLayout rootLayout;
		private TextView nameText;
		
		public RoomViewHolder(View itemView) {
			super(itemView);
			rootLayout = (LinearLayout) itemView.findViewById(R.id.vAll);
			nameText = (TextView) itemView.findViewById(R.id.vText);
		}
	}
	
	/**
	 * Looks up the rename layout's views from a root, and each cast requires the layout's view to
	 * have that type.
	 */
	public static class RenameViews {
	    private TextView titleView;
	    private EditText nameInput;
	    private RecyclerView roomList;
	    private Button cancelButton;
	    private Button okButton;
	    
	    public RenameViews(View root) {
	        titleView = (TextView) root.findViewById(R.id.tv_title);
	        nameInput = (EditText) root.findViewById(R.id.vDeviceName);
	        roomList = (RecyclerView) root.findViewById(R.id.vRecyclerView);
            cancelButton = (Button) root.findViewById(R.id.vCancel);
            okButton = (Button) root.findViewById(R.id.vOk);
	    }
	}
}
