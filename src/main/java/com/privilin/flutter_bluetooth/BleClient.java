/*
 * Maintains a single connection to one BLE device through a bound Bluetooth service, and offers
 * scanning for named nearby devices. Callbacks from the service are turned into messages on a
 * private handler thread. That thread updates the shared volatile status and publishes events on a
 * subject. connect() waits on that subject until the link is usable, has failed, or has dropped.
 * The usual sequence is: connected, services discovered, an MTU of 247 requested, notifications
 * enabled after 300 ms, then AVAILABLE 1000 ms after the descriptor write succeeds. initialize()
 * must run before connect, send or scanning, and release() undoes it.
 */
package com.privilin.flutter_bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.privilin.flutter_bluetooth.utils.ContextProvider;
import com.privilin.flutter_bluetooth.utils.StringUtils;
import com.privilin.flutter_log.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton; connection state changes run serially on the "ble_client" handler
 * thread, while public queries and SDK callbacks read the same fields from other threads.
 */
public class BleClient {

    public static final String TAG = "BleClient";

    /**
     * The holder idiom builds INSTANCE on the first getInstance() call, and JVM class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class InstanceHolder {
        static final BleClient INSTANCE = new BleClient();
    }

    /**
     * Runs every state transition in arrival order on one looper thread, so two transitions never
     * interleave; msg.obj carries a MAC address or an error text depending on the code.
     */
    private class MyHandler extends android.os.Handler {

        MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_CONNECTED:
                    onConnected((String) msg.obj);
                    break;
                case MSG_ON_CONNECT_FAILED:
                    onConnectFailed();
                    break;
                case MSG_ENABLE_NOTIFY_CHARACTER:
                    enableNotify((String) msg.obj);
                    break;
                case MSG_DISCONNECT:
                    disconnectInternal();
                    break;
                case MSG_ON_DISCONNECTED:
                    onDisconnected((String) msg.obj);
                    break;
                case MSG_ON_CONNECTION_ERROR:
                    onConnectionError((String) msg.obj);
                    break;
                // quitSafely still delivers messages that are already due but drops delayed ones,
                // such as a pending MSG_ON_AVAILABLE.
                case MSG_RELEASE:
                    mHandler.getLooper().quitSafely();
                    mHandler = null;
                    handlerScheduler = null;
                    break;
                case MSG_ON_AVAILABLE:
                    onAvailable();
                    break;
                default:
            }
        }
    }

    /**
     * Codes 1 to 3 are commands for the handler thread; codes from 10 upward report outcomes that
     * change status.
     */
    private static final int MSG_ENABLE_NOTIFY_CHARACTER = 1;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_RELEASE = 3;
    private static final int MSG_ON_CONNECTED = 10;
    private static final int MSG_ON_CONNECT_FAILED = 11;
    private static final int MSG_ON_DISCONNECTED = 12;
    private static final int MSG_ON_CONNECTION_ERROR = 13;
    private static final int MSG_ON_AVAILABLE = 14;
    private static final int MSG_ON_DATA_RECEIVED = 15;

    /**
     * compareAndSet on this flag makes initialize and release each take effect once per cycle,
     * even when called repeatedly or from several threads.
     */
    private AtomicBoolean isInitialized = new AtomicBoolean();

    // 蓝牙
    private BleService mBleService;
    /**
     * Volatile because SDK callbacks, the broadcast receiver and the public query methods read it
     * outside the handler thread that writes most transitions.
     */
    private volatile BleStatus status = BleStatus.DISCONNECTED;
    private volatile String currentMacAddress;

    /**
     * A PublishSubject replays nothing, so a waiter only sees events emitted after it subscribes;
     * the constructor's subscription logs every event for the client's lifetime.
     */
    private Subject<BleEvent> bleEventSubject = PublishSubject.create();

    /**
     * Both handler fields are null before initialize and after release; send, connect and the scan
     * stream use them without checking.
     */
    private Scheduler handlerScheduler;
    private Handler mHandler;
    private BluetoothListener mListener;

    public void setBluetoothListener(BluetoothListener listener) {
        this.mListener = listener;
    }

    public static BleClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BleClient() {
        bleEventSubject.subscribe(event -> Log.d(TAG, "ble event: " + event));
    }

    /**
     * The service binding completes asynchronously, so mBleService stays null until
     * onServiceConnected runs, even though the flag and handler thread are already set here.
     */
    public void initialize(Context context) {
        if (isInitialized.compareAndSet(false, true)) {
            Log.i(TAG, "initialize: ");

            // 启动蓝牙核心服务
            context.bindService(new Intent(context, BleService.class), mConnection, Context.BIND_AUTO_CREATE);
            // 接收系统蓝牙广播
            context.registerReceiver(mBluetoothMonitorReceiver, makeBluetoothMonitorFilter());

            HandlerThread handlerThread = new HandlerThread("ble_client");
            handlerThread.start();
            mHandler = new MyHandler(handlerThread.getLooper());
            handlerScheduler = AndroidSchedulers.from(handlerThread.getLooper());
        }
    }

    /**
     * Unregistering and unbinding errors are only logged, so teardown continues. disconnect() runs
     * before mBleService is cleared because it needs the service. Its queued MSG_ON_DISCONNECTED
     * is already due, so quitSafely still delivers it.
     */
    public void release(Context context) {
        if (isInitialized.compareAndSet(true, false)) {
            try {
                context.unregisterReceiver(mBluetoothMonitorReceiver);
                context.unbindService(mConnection);

                Log.i(TAG, "release: ");
            } catch (Exception e) {
                Log.e(TAG, "release: ", e);
            }

            // 主动断开连接
            if (!TextUtils.isEmpty(currentMacAddress)) {
                disconnect();
                currentMacAddress = null;
            }

            mBleService = null;

            mHandler.getLooper().quitSafely();
            mHandler = null;
            handlerScheduler = null;
        }
    }

    /**
     * Returns false on devices with no Bluetooth adapter, and otherwise the adapter's enabled
     * flag.
     */
    boolean isBluetoothOpen() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    // 监听蓝牙打开、连接状态
    private IntentFilter makeBluetoothMonitorFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        return intentFilter;
    }

    // 接收系统蓝牙广播
    private final BroadcastReceiver mBluetoothMonitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra yields 0, which matches no case and is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "onReceive: 系统广播 --- STATE_ON");
                            if (mListener != null) {
                                mListener.onBluetoothOn();
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "onReceive: 系统广播 --- STATE_OFF");
                            if (mListener != null) {
                                mListener.onBluetoothOff();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        default:
                    }
                    break;

                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d(TAG, "onReceive: 系统广播 --- 蓝牙设备连接: " + (bluetoothDevice != null ? bluetoothDevice.getAddress() : "null"));
                    if (mListener != null) {
                        mListener.onDeviceConnected();
                    }

                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.w(TAG, "onReceive: 系统广播 --- 蓝牙设备连接断开: " + (device != null ? device.getAddress() : "null"));
                    // 在 sdk 的回调中置状态为 DISCONNECTED
                    break;
                default:
            }
        }
    };

    // 接收 sdk 回调
    private final BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onConnected(String address) {
            Log.d(TAG, "onConnected: sdk 回调");
            Message.obtain(mHandler, MSG_ON_CONNECTED, address).sendToTarget();
        }

        @Override
        public void onConnectTimeout(String address) {
            Log.i(TAG, "onConnectTimeout: sdk 回调，mac: " + address);
            // A timeout is handled like any connection error: status becomes DISCONNECTED and a
            // waiting connect() fails with the text sent here.
            Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "连接超时").sendToTarget();
        }

        @Override
        public void onConnectionError(String address, int status, int newState) {
            Log.e(TAG, "onConnectionError: sdk 回调，mac: " + address + "，错误码：" + status +", newState: " + newState);

            if (status == 0x13) {
                // 错误码 0x13 时关闭自动重连
                mBleService.setAutoConnect(address, false);
            }
            Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "连接出错").sendToTarget();
        }

        @Override
        public void onDisconnected(String address) {
            Log.i(TAG, "onDisconnected: sdk 回调：" + address);
            Message.obtain(mHandler, MSG_ON_DISCONNECTED, address).sendToTarget();
        }

        @Override
        public void onServicesDiscovered(String address) {
            Log.d(TAG, "onServicesDiscovered: sdk 回调");
            // Applied on the handler thread, in order with the other callbacks; a link already
            // reported down stays DISCONNECTED.
            mHandler.post(() -> {
                if (status == BleStatus.DISCONNECTED) return;
                status = BleStatus.CONNECTING_SERVICES_DISCOVERED;
                // If the request cannot be issued, the attempt fails immediately. Otherwise the
                // flow continues in onMtuChanged.
                if (!mBleService.requestMtu(address, 247)) {
                    Log.e(TAG, "onServicesDiscovered: 设置 MTU 失败");
                    Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "设置 MTU 失败").sendToTarget();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
            final byte[] bytes = characteristic.getValue();

            if (mListener != null) {
                mListener.onDataReceived(bytes);
            } else {
                Log.w(TAG, "onNotify: no consumer for data: " + StringUtils.bytesToHexStr(bytes));
            }
        }

        @Override
        public void onMtuChanged(String address, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Reads status from the SDK thread and only enables notifications while services
                // are discovered, so an MTU result that arrives after a disconnect or error starts
                // nothing.
                if (BleClient.this.status == BleStatus.CONNECTING_SERVICES_DISCOVERED) {
                    Log.i(TAG, "onMtuChanged: mac: " + address + "，设置 MTU 成功：" + mtu);
                    Message message = Message.obtain(mHandler, MSG_ENABLE_NOTIFY_CHARACTER, address);
                    // 延时启用 notification 通道
                    mHandler.sendMessageDelayed(message, 300);
                } else {
                    Log.w(TAG, "onMtuChanged: mac: " + address + ", mtu: " + mtu + ", 状态错误：" + BleClient.this.status);
                }
            } else {
                Log.e(TAG, "onMtuChanged: 设置 MTU 失败，status：" + status);
                Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "设置 MTU 失败").sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onCharacteristicWrite: 数据发送失败：" + StringUtils.bytesToHexStr(characteristic.getValue()));
            }
        }

        /**
         * 开启 notification 通道回调
         * @param address 设备 mac
         * @param descriptor 写入的描述器
         * @param status 结果： 0 成功，非0 失败
         */
        @Override
        public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
            // The 300 ms delay before enableNotify plus this 1000 ms delay is spent inside
            // connect()'s 15 s wait.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onDescriptorWrite: sdk 回调");
                Message message = Message.obtain(mHandler, MSG_ON_AVAILABLE);
                // 写入成功，说明发指令的通道可用了，延时一段时间再回调
                mHandler.sendMessageDelayed(message, 1000);
            } else {
                Log.w(TAG, "onDescriptorWrite: 启用 notification 通道失败，descriptor 写入失败：" + StringUtils.bytesToHexStr(descriptor.getValue()));
                Message.obtain(mHandler, MSG_ON_CONNECTION_ERROR, "启用 notification 通道失败").sendToTarget();
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected()");
            // 不释放资源
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            setBleService(service);
        }
    };

    /**
     * getService registers mBleCallBack with the service; the connect timeout (10 * 1000 = 10000)
     * and the decode flag are set on it during the binding callback.
     */
    private void setBleService(IBinder service) {
        mBleService = ((BleService.LocalBinder) service).getService(mBleCallBack);
        mBleService.setConnectTimeout(10 * 1000);
        mBleService.initialize();
        mBleService.setDecode(false);
    }

    /**
     * Reads currentMacAddress once, so a concurrent reset between the check and the lookup cannot
     * cause a null lookup. The result is the last requested device, which is set when connect()
     * begins, whatever the status.
     */
    public BluetoothDevice getConnectedDevice() {
        String currentAddress = currentMacAddress;
        if (currentAddress == null) {
            return null;
        } else {
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(currentAddress);
        }
    }

    /**
     * Argument and adapter checks return a failed Completable without touching any state. The rest
     * runs on the handler thread when subscribed and ends only on AVAILABLE, a failure event, or
     * 15 s with no outcome.
     */
    public Completable connect(String mac) {
        if (!isInitialized.get()) {
            Log.w(TAG, "connect: 未初始化");
            return Completable.error(new Throwable("蓝牙模块未初始化"));
        }

        if (TextUtils.isEmpty(mac)) {
            Log.w(TAG, "connect: 传入mac 地址为空");
            return Completable.error(new Throwable("传入mac 地址为空"));
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.i(TAG, "connect: 不支持蓝牙或蓝牙未打开");
            return Completable.error(new Throwable("不支持蓝牙或蓝牙未打开"));
        }

        Completable disconnectCompletable;
        String currentAddress = currentMacAddress;
        // For example, with device A AVAILABLE and connect("B") called, A is disconnected. The
        // 1500 ms timer runs on the same thread after the queued MSG_ON_DISCONNECTED, so B's
        // attempt starts from DISCONNECTED. Reconnecting the same MAC skips this.
        if (status != BleStatus.DISCONNECTED && currentAddress != null && !mac.equals(currentAddress)) {
            Log.w(TAG, "connect: ---> status: " + status + ", currentMac: " + currentAddress + ", 要连接的mac: " + mac);
            disconnect();
            disconnectCompletable = Completable.timer(1500, TimeUnit.MILLISECONDS, handlerScheduler);
        } else {
            disconnectCompletable = Completable.complete();
        }

        return disconnectCompletable.andThen(Completable.create(emitter -> {
            // Set before any SDK call, so later disconnects and messages target the newly
            // requested device.
            this.currentMacAddress = mac;

            if (status == BleStatus.AUTHORIZED) {
                Log.i(TAG, "connect: 之前已连接并登录：" + mac);

                // 已连接并登录
                emitter.onComplete();

            } else {
                if (status == BleStatus.DISCONNECTED) {
                    Log.i(TAG, "connect: 之前未连接，进行连接");

                    status = BleStatus.CONNECTING;
                    // A false return posts MSG_ON_CONNECT_FAILED. That message runs only after
                    // this block has subscribed below, so the waiter still receives the failure.
                    if (!mBleService.connect(mac, true)) {
                        Log.w(TAG, "connect: sdk 连接方法返回false");
                        Message.obtain(mHandler, MSG_ON_CONNECT_FAILED).sendToTarget();
                    }
                } else if (status == BleStatus.AVAILABLE) {
                    Log.i(TAG, "connect: 之前通道已启用");
                    // The subject does not replay, so AVAILABLE is emitted again for the waiter
                    // below to see.
                    Message.obtain(mHandler, MSG_ON_AVAILABLE, currentMacAddress).sendToTarget();
                } else if (status == BleStatus.CONNECTED) {
                    BluetoothGatt bluetoothGatt = mBleService.getBluetoothGatt(currentMacAddress);
                    if (bluetoothGatt != null) {
                        // From CONNECTED, service discovery is started again so the MTU and
                        // notification steps can follow.
                        bluetoothGatt.discoverServices();
                    } else {
                        Log.e(TAG, "connect: CONNECTED 状态，无法获取 gatt 对象");
                    }
                } else if (status == BleStatus.CONNECTING
                        || status == BleStatus.CONNECTING_SERVICES_DISCOVERED) {
                    Log.i(TAG, "connect: 当前正在进行连接");
                }

                // CONNECTED does not end the wait; only a usable channel succeeds. CONNECT_FAILED
                // and DISCONNECTED pass their BleConnectionException to the caller, and the 15 s
                // timeout is counted on the handler scheduler.
                bleEventSubject
                        .filter(event -> event.type == BleEvent.Type.AVAILABLE || event.type == BleEvent.Type.CONNECT_FAILED
                                || event.type == BleEvent.Type.DISCONNECTED)
                        .firstOrError()
                        .timeout(15, TimeUnit.SECONDS, handlerScheduler)    // 等待连接或登录成功
                        .subscribe(event -> {
                            if (event.type == BleEvent.Type.AVAILABLE) {
                                Log.i(TAG, "connect: 连接成功");
                                emitter.onComplete();
                            } else {
                                Log.w(TAG, "connect: 连接失败：" + event.type + ", msg: " + event.throwable);
                                emitter.onError(event.throwable);
                            }
                        }, throwable -> {
                            Log.i(TAG, "connect: 连接或登录超时");
                            emitter.onError(new BleConnectionException("连接或登录超时"));
                        });
            }
        }).subscribeOn(handlerScheduler));
    }

    /**
     * Writes are accepted only once notifications are enabled (AVAILABLE) or in AUTHORIZED.
     */
    private boolean isWritable() {
        return status == BleStatus.AVAILABLE || status == BleStatus.AUTHORIZED;
    }

    /**
     * Completes when the service accepts the write; a failed write result later in
     * onCharacteristicWrite is only logged and does not reach this caller.
     */
    public Completable send(byte[] bytes) {
        Completable completable = Completable.create(emitter -> {
            if (!isWritable()) {
                Log.e(TAG, String.format("write: 状态错误（%s）", status.toString()));
                emitter.onError(new Throwable("未连接或未登录"));
                return;
            }

            BleService bleService = mBleService;
            if (bleService == null) {
                Log.e(TAG, "write: mBleService == null");
                emitter.onError(new Throwable("蓝牙未初始化，或初始化失败"));
                return;
            }

            if (bleService.send(currentMacAddress, bytes, false)) {
                Log.v(TAG, "write: 数据发送成功：" + StringUtils.bytesToHexStr(bytes));
                emitter.onComplete();
            } else {
                Log.w(TAG, "write: 数据发送失败：" + StringUtils.bytesToHexStr(bytes));
                emitter.onError(new Throwable("数据发送失败"));
            }
        });

        // Subscribed on the handler thread, the body runs inline instead of being queued behind
        // pending messages; callers on other threads are moved onto the handler thread.
        if (mHandler.getLooper().getThread() == Thread.currentThread()) {
            return completable;
        }
        return completable.subscribeOn(handlerScheduler);
    }

    /**
     * 断开当前连接
     */
    public void disconnect() {
        if (mBleService != null) {
            if (currentMacAddress == null) {
                Log.w(TAG, "disconnect: currentMacAddress is null");
                return;
            }
            Log.i(TAG, "disconnect: status: " + status);

            mBleService.disconnect(currentMacAddress);
            // 主动释放 gatt
            mBleService.closeBluetoothGatt(currentMacAddress);

            Message.obtain(mHandler, MSG_ON_DISCONNECTED).sendToTarget();
        } else {
            Log.e(TAG, "disconnectInternal: mBleService == null");
        }
    }

    /**
     * An empty mac matches any device. Only the exact CONNECTED state counts, so this returns
     * false once the link has moved on to AVAILABLE or AUTHORIZED.
     */
    public boolean isConnected(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return status == BleStatus.CONNECTED;
        }
        return mac.equals(currentMacAddress) && status == BleStatus.CONNECTED;
    }

    /**
     * Same matching as isConnected, but for the AUTHORIZED state.
     */
    public boolean isAuthorized(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return status == BleStatus.AUTHORIZED;
        }
        return mac.equals(currentMacAddress) && status == BleStatus.AUTHORIZED;
    }

    /**
     * 在子线程中调用
     * 开启 notification 通道
     *
     * @param mac 设备 mac
     */
    private void enableNotify(String mac) {
        // 开启 notification 通道
        if (mBleService.enableNotification(mac)) {
            Log.i(TAG, "enableNotify: 启用notification 通道成功");
        } else {
            Log.w(TAG, "enableNotify: 启用notification 通道失败");
            onConnectionError("启用 notification 通道失败");
        }
    }

    /**
     * Changes status only; no event is emitted and the listener is not told, so a waiting
     * connect() keeps waiting.
     */
    private void disconnectInternal() {
        Log.d(TAG, "disconnectInternal: last status: " + status);
        status = BleStatus.DISCONNECTED;
    }

    /**
     * sdk 回调连接成功后调用此方法
     * @param address  地址
     */
    private void onConnected(String address) {
        Log.d(TAG, String.format("onConnected: (%s), currentMacAddress: (%s), last status: %s", address,
                currentMacAddress, status));

        status = BleStatus.CONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.CONNECTED));
    }

    /**
     * Runs when the SDK refuses to start a connection; the CONNECT_FAILED event makes a waiting
     * connect() fail with "连接失败".
     */
    private void onConnectFailed() {
        Log.d(TAG, "onConnectFailed: last status: " + status);
        status = BleStatus.DISCONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.CONNECT_FAILED, new BleConnectionException("连接失败")));
    }

    /**
     * 当连接被断开后，会调用此方法；
     * 当调用 disconnect() 后，也会调用此方法
     *
     * @param address 地址
     */
    private void onDisconnected(String address) {
        if (status != BleStatus.DISCONNECTED) {
            Log.i(TAG, String.format("onDisconnected: address(%s), currentMacAddress(%s), last status: %s", address,
                    currentMacAddress, status));
            BluetoothListener listener = mListener;
            if (listener != null) {
                listener.onDeviceDisconnected();
            }
            status = BleStatus.DISCONNECTED;
            bleEventSubject.onNext(new BleEvent(BleEvent.Type.DISCONNECTED, new BleConnectionException("连接断开")));
        } else {
            Log.w(TAG, String.format("onDisconnected: 已断开状态：address: (%s), currentMacAddress: (%s), last status: %s", address,
                    currentMacAddress, status));
        }
    }

    /**
     * 在子线程中调用
     *
     * @param msg 错误信息
     */
    private void onConnectionError(String msg) {
        Log.d(TAG, "onConnectionError: mac: " + currentMacAddress + ", error: " + msg + ", last status: " + status);
        if (status != BleStatus.DISCONNECTED) {
            BluetoothListener listener = mListener;
            if (listener != null) {
                listener.onDeviceDisconnected();
            }
        }
        status = BleStatus.DISCONNECTED;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.CONNECT_FAILED, new BleConnectionException(msg)));
    }

    /**
     * 表示发送指令的通道可用了
     */
    private void onAvailable() {
        Log.d(TAG, "onAvailable: last status: " + status);
        status = BleStatus.AVAILABLE;
        bleEventSubject.onNext(new BleEvent(BleEvent.Type.AVAILABLE));
    }

    public void stopLeScan() {
        LeScanner.stopScan();
    }

    /**
     * Fails early when Bluetooth is off, location permission is missing, or location services are
     * off. For example, timeout 5000 collects each named device once over 5 s, then takeUntil
     * completes the stream, stops the scan and toList emits the list once. A scanner stop or
     * failure ends it sooner.
     */
    public Single<List<BluetoothDevice>> startLeScan(long timeout) {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.d(TAG, "startLeScan：蓝牙未打开");
            return Single.error(new Throwable("蓝牙未打开"));
        } else if (!LeScanner.hasLocationPermission(ContextProvider.getContext())) {
            Log.d(TAG, "startLeScan: 未授予位置权限");
            return Single.error(new Throwable("无法扫描蓝牙，请在设置中授予APP定位权限"));
        } else if (!LeScanner.isLocationEnabled(ContextProvider.getContext())) {
            Log.d(TAG, "startLeScan: 位置服务没开启");
            return Single.error(new Throwable("请打开位置服务，否则无法扫描蓝牙设备"));
        }

        return startLeScan()
                .subscribeOn(handlerScheduler)
                // 按 mac 地址去重
                .distinct(BluetoothDevice::getAddress)
                // 在指定时间后停止扫描
                .takeUntil(Observable.timer(timeout, TimeUnit.MILLISECONDS, handlerScheduler))
                .doOnComplete(() -> {
                    Log.w(TAG, "startLeScan: doOnComplete");
                    stopLeScan();
                })
                .toList();
    }

    /**
     * Devices without a name are skipped. A scanner stop completes the stream and a scan failure
     * errors it with the scanner's code.
     */
    private Observable<BluetoothDevice> startLeScan() {
        return Observable.create(emitter -> {
            LeScanner.startScan(new OnLeScanListener() {
                @Override
                public void onScanStart() {
                }

                @Override
                public void onLeScan(LeScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    if (!TextUtils.isEmpty(device.getName())) {
                        emitter.onNext(device);
                    }
                }

                @Override
                public void onScanStop() {
                    emitter.onComplete();
                }

                @Override
                public void onScanFailed(int errorCode) {
                    emitter.onError(new Throwable("扫描蓝牙设备出错：" + errorCode));
                }
            });
            // Disposing the stream, or its end, stops the platform scan.
            emitter.setCancellable(this::stopLeScan);
        });
    }

    /**
     * Called from different threads: adapter and ACL events from the main-thread receiver, data on
     * the SDK callback thread, and device disconnects on the handler thread.
     */
    public interface BluetoothListener {
        void onBluetoothOn();

        void onBluetoothOff();

        void onDeviceConnected();

        void onDeviceDisconnected();

        void onDataReceived(byte[] bytes);
    }
}
