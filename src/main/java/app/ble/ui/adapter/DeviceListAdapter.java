/*
 * RecyclerView adapter over a list of BleDeviceInfo records. The list is replaced with setDevices,
 * extended with addDevice or emptied with clearDevices, and each change redraws the whole list.
 * Binding fills in name and address; with showStatus on, it also shows an info icon and marks the
 * row whose address matches BleManager's connected device. Row and icon taps read the position
 * stored in the view's tag, check it against the current list and pass the device to the listener.
 */
package app.ble.ui.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleManager;
import app.ble.model.ScannedDevice;

import com.garvevo.blu.turn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private static final String TAG = "DeviceListAdapter";
    private final List<BleDeviceInfo> devices = new ArrayList<>();
    private final DeviceListAdapter.DeviceActionListener listener;
    /**
     * Read only while binding; setShowStatus does not notify, so rows change at their next rebind.
     */
    private boolean showStatus;

    public DeviceListAdapter(DeviceListAdapter.DeviceActionListener listener) {
        this.listener = listener;
    }

    // Clears the current results
    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so changes made through it are not followed by a notify
     * call.
     */
    public List<BleDeviceInfo> getDevices() {
        return devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        BleDeviceInfo device = devices.get(position);
        holder.nameView.setText(device.getName());
        holder.macView.setText(device.getMac());

        if (showStatus) {
            holder.infoButton.setVisibility(View.VISIBLE);
            ScannedDevice scannedDevice = BleManager.getInstance().getConnectedDevice();
            // Rows are matched to the connected device by address, compared with null-safe
            // TextUtils.equals.
            if (scannedDevice != null && TextUtils.equals(scannedDevice.info.getMac(), device.getMac())) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
        } else {
            holder.statusView.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);
        }
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The bind-time position is kept as a tag under the view's own id; the click reads it back
        // and checks it against the current size, so a tap after the list shrank gives no
        // callback.
        holder.itemView.setTag(holder.itemView.getId(), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag(v.getId());
                if (position < 0 || position >= devices.size()) return;
                listener.onDeviceClick(devices.get(position));
            }
        });

        holder.infoButton.setTag(holder.infoButton.getId(), position);
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag(v.getId());
                if (position < 0 || position >= devices.size()) return;
                listener.onInfoClick(devices.get(position));
            }
        });
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(v);
    }

    public void addDevice(BleDeviceInfo device) {
        // Duplicates are found with BleDeviceInfo.equals; a new device is appended at the end and
        // the whole list redrawn.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyDataSetChanged();
        }
    }

    public void setShowStatus(boolean show) {
        showStatus = show;
    }

    /**
     * Copies the entries into the adapter's own list; null leaves it empty.
     */
    public void setDevices(List<BleDeviceInfo> devices) {
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        notifyDataSetChanged();
    }

    /**
     * Callbacks for a row tap and an info-icon tap; both get the device at the tapped position.
     */
    public interface DeviceActionListener {
        void onDeviceClick(BleDeviceInfo device);

        void onInfoClick(BleDeviceInfo device);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView nameView;
        final TextView macView;
        final TextView statusView;
        final ImageView infoButton;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tvName);
            macView = itemView.findViewById(R.id.tvMac);
            statusView = itemView.findViewById(R.id.tvConnStatus);
            infoButton = itemView.findViewById(R.id.ivDeviceInfo);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives -1 while the row is being removed or awaits layout; the
            // range check drops that case.
            int position = getAdapterPosition();
            Log.d(TAG, "onClick, getAdapterPosition=" + position);
            if (position < 0 || position >= devices.size()) return;
            listener.onDeviceClick(devices.get(position));
        }
    }
}
