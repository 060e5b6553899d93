/*
 * Routes each BtMessage by its channel number: 1 goes to the UDP worker, 2 to TCP, 3 to FTP, and 8
 * to a control path that opens and closes those workers, reports the local time and hands file
 * commands to the FTP worker. Replies go back through the handler as bracketed, comma-separated
 * ASCII text, where type 5 marks success and type 6 an error. The constructor stores the handler
 * and context in static fields that FtpProcessor and TransferThread read directly, so an instance
 * must exist before those run. processCommand ignores messages unless the handler reports busy,
 * and close releases the workers this instance holds.
 */
package app.bluetooth;

import android.content.Context;

import app.binary.BleLog;
import app.bluetooth.handlers.AbstractBluetoothHandler;
import app.bluetooth.parser.BtMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/*********************************************************************
 *                                                                   *
 * Dispatches commands received from the Bluetooth device to the     *
 * UDP, TCP and FTP channels.                                        *
 *********************************************************************/
public class CommandProcessor {

    /**
     * Static and shared with the worker classes; each new CommandProcessor overwrites it, so
     * replies from every worker go to the handler given most recently.
     */
    static AbstractBluetoothHandler bluetoothHandler;
    /**
     * Read by FtpProcessor for its BT_FOTA directory and by TransferThread for SettingsStore; the
     * constructor does not check it for null.
     */
    static Context appContext;
    /**
     * Each is set when a connect command for that protocol arrives, even if the connection then
     * fails; until then TCP and UDP commands are answered with an error.
     */
    private UdpProcessor udpChannel;
    private TcpProcessor tcpChannel;
    private FtpProcessor ftpChannel;

    public CommandProcessor(Context context, AbstractBluetoothHandler bluetoothHandler) {
        if (bluetoothHandler == null) {
            throw new RuntimeException("BluetoothHandler can't be null");
        } else {
            appContext = context;
            this.bluetoothHandler = bluetoothHandler;
        }
    }

    /*
    Send error response to bt device.
     */
    static void sendErrorResponse(int errorId, final BtMessage message) {
        // Builds [channel,6,commandId,1,errorId]; for example a download on channel 8, command 3,
        // failing with code 1 yields [8,6,3,1,1].
        StringBuilder errorResponse = new StringBuilder();
        errorResponse.append("[")
                .append(message.getChannel())
                .append(",")
                .append(6)
                .append(",")
                .append(message.getCommandId())
                .append(",")
                .append(1)
                .append(",")
                .append(errorId)
                .append("]");

        BleLog.info("DeviceCommandProcessor", "Error response is " + errorResponse);
        bluetoothHandler.send(errorResponse.toString().getBytes());
    }

    /*
    For TCP,UDP or FTP channels it establishes the connection based on message object
     */
    private void handleConnectCommand(final BtMessage message) {
        String dataLine = null;
        // The data is protocol,host,port with optional user,password, and the number of comma
        // fields must equal the message length: data 3,host,21,user,pw with length 5 connects FTP
        // with credentials, while a three-field message passes null credentials. A non-numeric
        // protocol or port throws NumberFormatException out of this method.
        String[] connectData = new String(message.getData()).split(",");
        if (connectData.length == message.getMessageLength()) {
            int protocol = Integer.parseInt(connectData[0]);
            String host = connectData[1];
            int port = Integer.parseInt(connectData[2]);
            String userName = null;
            String userPwd = null;
            if (connectData.length == 5) {
                userName = connectData[3];
                userPwd = connectData[4];
            }

            TransferThread transferThread = null;
            // Workers are singletons; the field is recorded so later disconnect, TCP and UDP
            // commands reach the same instance.
            switch (protocol) {
                case 1:
                    transferThread = UdpProcessor.getInstance();
                    udpChannel = (UdpProcessor) transferThread;
                    break;
                case 2:
                    transferThread = TcpProcessor.getInstance();
                    tcpChannel = (TcpProcessor) transferThread;
                    break;
                case 3:
                    transferThread = FtpProcessor.getInstance();
                    ftpChannel = (FtpProcessor) transferThread;
                    break;
            }
            if (transferThread != null) {
                int result = -1;
                // A worker still tearing down is refused with error 4, and one already connected
                // is answered with success without reconnecting.
                if (transferThread.isDisconnecting()) {
                    dataLine = "[8,6,1,1,4]";
                } else if (transferThread.isConnected()) {
                    dataLine = "[8,5,1]";
                }

                if (dataLine != null) {
                    bluetoothHandler.send(dataLine.getBytes());
                    return;
                }

                // connect returns 0 on success; any other value is passed to the device as the
                // error number, such as 1 for an unknown FTP host.
                result = transferThread.connect(host, port, userName, userPwd);
                if (result != 0) {
                    dataLine = "[8,6,1,1," + result + "]";
                } else {
                    dataLine = "[8,5,1]";
                }
                bluetoothHandler.send(dataLine.getBytes());
            } else {
                // Protocol numbers other than 1 to 3 get error 3.
                BleLog.info("DeviceCommandProcessor", "Received unknown connect request. Protcol : " + protocol);
                dataLine = "[8,6,1,1,3]";
                bluetoothHandler.send(dataLine.getBytes());
                return;
            }

        } else {
            // No reply is sent when the field count does not match.
            BleLog.debug("DeviceCommandProcessor", "Message length is not matching. Not processing command.");
        }
    }

    /*
    For TCP, UDP or FTP channels it disconnects the connection based on message object
     */
    private void handleStatusCommand(final BtMessage message) {
        String dataLine = null;
        // The data here is the protocol number alone, for example 2 for TCP. Only the worker
        // stored by an earlier connect is used, so a protocol never connected through this
        // instance reports success without touching any socket.
        int protocol = Integer.parseInt(new String(message.getData()));
        TransferThread transferThread = null;
        switch (protocol) {
            case 1:
                transferThread = udpChannel;
                break;
            case 2:
                transferThread = tcpChannel;
                break;
            case 3:
                transferThread = ftpChannel;
                break;
        }
        if (transferThread != null) {
            // The field is kept after disconnecting, so later TCP or UDP commands still reach the
            // same worker.
            int result = transferThread.disconnect();
            if (result == 0) {
                dataLine = "[8,5,2]";
            } else {
                dataLine = "[8,6,2,1," + result + "]";
            }
            bluetoothHandler.send(dataLine.getBytes());
        } else {
            BleLog.debug("DeviceCommandProcessor", "Channel is not even open. Sending success.");
            dataLine = "[8,5,2]";
            bluetoothHandler.send(dataLine.getBytes());
        }
    }

    /*
    handle all FTP Commands
     */
    private void handleFtpCommand(BtMessage message) {
        // FtpProcessor.dispatchCommand acts on channel 3 only for command 1, a file read; other
        // channel 3 commands get no reply.
        if (ftpChannel == null) {
            ftpChannel = FtpProcessor.getInstance();
        }
        ftpChannel.dispatchCommand(message);
    }

    /*
    handle all OBD Commands
     */
    private void handleObdCommand(BtMessage message) {
        // Control commands must be channel 8 with request type 4; command ids outside 1 to 6 fall
        // through the switch with no reply.
        if (message == null || message.getChannel() != 8
                || message.getRequestResponseType() != 4) {
            BleLog.debug("DeviceCommandProcessor", "Can't process OBD command wrong RequestResponse type.");
            return;
        }

        String dataLineWithTimeStamp;
        switch (message.getCommandId()) {
            case 1:
                handleConnectCommand(message);
                break;
            case 2:    //Disconnect command
                handleStatusCommand(message);
                break;
            case 3:
                if (ftpChannel == null) {
                    ftpChannel = FtpProcessor.getInstance();
                }
                ftpChannel.dispatchCommand(message);
                break;
            case 4:
                // The comma in the pattern makes date and time two separate fields in the reply.
                DateFormat sdf = new SimpleDateFormat("yy/MM/dd,HH:mm:ss", Locale.US);
                Calendar calendar = Calendar.getInstance();
                dataLineWithTimeStamp = sdf.format(calendar.getTime());
                String timeZoneOffset = null;

                // Raw zone offset plus any daylight-saving offset, in milliseconds, for the
                // default time zone.
                int zoneOffset = calendar.get(Calendar.ZONE_OFFSET)
                        + calendar.get(Calendar.DST_OFFSET);
                // Dividing by 60000 gives whole minutes and dividing by 15 gives quarter hours:
                // UTC+5:30 is 19800000 ms, 330 minutes, 22, sent as +22; UTC-3 gives -180 minutes
                // and -12, whose minus sign comes from the number itself.
                long hoursInMs = zoneOffset / (60 * 1000);
                long zoneValue = hoursInMs / 15;

                if (zoneValue >= 0) {
                    timeZoneOffset = dataLineWithTimeStamp + "+" + zoneValue;
                } else {
                    timeZoneOffset = dataLineWithTimeStamp + zoneValue;
                }
                // The reply takes the shape [8,5,4,2,date,time+22].
                dataLineWithTimeStamp = "[8,5,4,2," + timeZoneOffset + "]";
                bluetoothHandler.send(dataLineWithTimeStamp.getBytes());
                break;
            case 5:
                if (ftpChannel == null) {
                    ftpChannel = FtpProcessor.getInstance();
                }
                ftpChannel.dispatchCommand(message);
                break;
            case 6:
                if (ftpChannel == null) {
                    ftpChannel = FtpProcessor.getInstance();
                }
                ftpChannel.dispatchCommand(message);
                break;
        }
    }

    /*
   handle all Tcp Commands
    */
    private void handleTcpCommand(BtMessage message) {
        // Without a prior TCP connect, error 1 is reported with the command id fixed at 1 rather
        // than the message's own id.
        if (tcpChannel != null) {
            tcpChannel.sendCommand(message);
        } else {
            BleLog.info("DeviceCommandProcessor", "Error got TCP without TCP instance.");
            bluetoothHandler.send("[2,6,1,1,1]".getBytes());
        }
    }

    /*
    handle all UDP Commands
     */
    private void handleUdpCommand(BtMessage message) {
        // Same rule as TCP, on channel 1.
        if (udpChannel != null) {
            udpChannel.sendCommand(message);
        } else {
            BleLog.info("DeviceCommandProcessor", "Error got UDP without UDP instance.");
            bluetoothHandler.send("[1,6,1,1,1]".getBytes());
        }
    }

    /**
     * FtpProcessor.release quits its thread and clears its stored instance, so a later connect
     * builds a fresh worker; the static handler and context are left in place.
     */
    public void close() {
        if (udpChannel != null) {
            udpChannel.release();
            udpChannel = null;
        }
        if (tcpChannel != null) {
            tcpChannel.release();
            tcpChannel = null;
        }
        if (ftpChannel != null) {
            ftpChannel.release();
            ftpChannel = null;
        }
    }

    /*
    It is responsible for handling all
    OBD,UDP,TCP,FTP command handlers
     */
    public void processCommand(BtMessage message) {
        if (message == null) {
            BleLog.info("DeviceCommandProcessor", "Input message is null. Can't process the command.");
            return;
        }
        if (bluetoothHandler == null) {
            BleLog.info("DeviceCommandProcessor", "Handler is null. Can't process the command.");
            return;
        }

        // Commands run only while isBusy returns true, which the log calls pass-through mode;
        // otherwise they are dropped without a reply.
        if (!bluetoothHandler.isBusy()) {
            BleLog.info("DeviceCommandProcessor", "PassThrough mode is not enabled. Ignoring the command.");
            return;
        }
        switch (message.getChannel()) {
            case 1:
                handleUdpCommand(message);
                break;
            case 2:
                handleTcpCommand(message);
                break;
            case 3:
                handleFtpCommand(message);
                break;
            case 8:
                handleObdCommand(message);
                break;
            default:
                // Unknown channels are only logged, with no reply.
                BleLog.debug("DeviceCommandProcessor", "Invalid channel. Can't process the command.");
                break;
        }
    }

}
