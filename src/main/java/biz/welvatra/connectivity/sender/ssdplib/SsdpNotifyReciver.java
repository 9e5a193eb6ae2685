package biz.welvatra.connectivity.sender.ssdplib;

import android.app.Activity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.Charset;

public class SsdpNotifyReciver	{
	public final static String NEWLINE = "\r\n";
    public final static String NOTIFY = "NOTIFY * HTTP/1.1";

    public final static int PORT = 1900;
    public static final String BYEBYE = "ssdp:byebye";
	static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
    public static final String ALIVE = "ssdp:alive";
    public static final String UPDATE = "ssdp:update";
    public final static String MSEARCH = "M-SEARCH * HTTP/1.1";
    public static final String OK = "HTTP/1.1 200 OK";
	public final static String MULTICAST_ADDRESS = "239.255.255.250";
    private static String TAG = "SsdpNotifyReciver";
       // HTTPU HEADER
	private static String NT_TEXT = "NT: ";
	private static String NTS_TEXT = "NTS: ";
	private static String UUID_TEXT = "uuid:";
	
	private static String URN_NAME_CONNECTIVITY_RECEIVER
								= "urn:biz-edito:device:ConnectivityReceiver:1";

    static int MX = 5;
    private String mUsn;


    public interface OnByeListener	{
		public void OnBye(String usn);
	}


	private OnByeListener	mListener;
	private Activity		mActivity;

  
    InetAddress		localInAddress;
	SocketAddress	multicastGroup;
    MulticastSocket	multicastSocket;
    NetworkInterface        networkInterface;
    
    int	timeout = 0;
    private Thread notifyThread;
    
    boolean isRunning = false;
    
    private Runnable mRespNotifyHandler = new Runnable(){
		@Override
		public void run()
		{
			// receive() blocks, so the flag is only checked after a packet arrives. Closing the
			// socket makes receive() throw, which ends the loop. A packet that arrives after stop()
			// interrupted this thread is dropped, and the thread ends.
			while(isRunning == true){
				try {
					DatagramPacket packet = multicastReceive();
					if (Thread.currentThread().isInterrupted())	break;
					handleSSDPPacket(packet);

				} catch (IOException e){
					e.printStackTrace();	break;
				} catch (RuntimeException e)	{
					// exceptions cannot leave the thread, so log and stop listening
					e.printStackTrace();	break;
				}
			}
		}
	}; 
    
	
    /**
     * Joins the group on the interface that owns locIn. The caller's socket must already be open,
     * and receive, leave and close all use it from then on.
     */
    public SsdpNotifyReciver(InetAddress locIn, MulticastSocket ms) throws IOException {
        this.localInAddress = locIn;
        this.multicastSocket = ms;
        this.multicastGroup = new InetSocketAddress( MULTICAST_ADDRESS, PORT);
        
        networkInterface = NetworkInterface.getByInetAddress(localInAddress);
        multicastSocket.joinGroup(multicastGroup, networkInterface);  
    }
	/**
	 * Binds a new socket to port 1900 so that group traffic on that port arrives. This constructor
	 * also sets the listener and activity that handleSSDPPacket needs for byebye callbacks.
	 */
	public SsdpNotifyReciver(InetAddress locIn, Activity activity, OnByeListener listener) throws IOException {
		this(locIn, new MulticastSocket(PORT));
		mListener = listener;
		mActivity = activity;
	}
   
    /**
     * A second start() while isRunning is true returns without creating another thread.
     */
    public void start()	{
    	if(isRunning == true)	return;
    	
    	isRunning = true;
    	notifyThread = new Thread(mRespNotifyHandler);
    	notifyThread.start();
	}

    
	public DatagramPacket multicastReceive()
			throws IOException
	{
		byte[] buf = new byte[1024];
		DatagramPacket	packet	 = new DatagramPacket( buf, buf.length);

		multicastSocket.receive(packet);
		return packet;
	}
	
	public boolean  isConnected()	{
		return multicastSocket.isConnected();
	}
	
	/**
	 * Clears the thread reference so that a later start() builds a new thread. The socket stays
	 * open and joined until close().
	 */
	public void		stop()	{
		isRunning	= false;
		if(notifyThread != null)	{
			notifyThread.interrupt();
			notifyThread = null;
		}
	}

    public void close()
    {
           try {
                    if(multicastSocket != null )
                    {
                            // Leaves the group first. If that fails, the error is only logged and
                            // the socket is still closed below.
                            multicastSocket.leaveGroup(multicastGroup, networkInterface);	
                    }
            }
            catch (IOException e) {
                    e.printStackTrace();
            }
            if(multicastSocket != null)
                    multicastSocket.close();
    }
	
	private void	handleSSDPPacket(DatagramPacket packet)	{
        // Decodes the whole buffer rather than only the received length. parseHeader cuts each
        // value at the next CRLF, so bytes past the message are never returned.
        String data = new String(packet.getData(), ASCII_CHARSET);
        String nt = parseHeader(data, NT_TEXT);

        if(URN_NAME_CONNECTIVITY_RECEIVER.equals(nt))	{
        	String nts = parseHeader(data, NTS_TEXT);
        	if(nts.equals(BYEBYE))	{
        		mUsn =	parseHeader(data, SsdpDevice.USN_TEXT);
        		// trim() removes spaces left between the header name and the value, or before the
        		// CRLF.
        		mUsn = mUsn.trim();
        		final String usn = mUsn; // each posted call keeps its own USN

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()	{
						mListener.OnBye(usn);
					}
				});
        	}
        }


    }
	
	/**
	 * Finds the first case-sensitive occurrence of header anywhere in the packet and returns the
	 * text after it up to the next CRLF. It returns an empty string, never null, if the header or
	 * that CRLF is missing; for example, 'NTS: ssdp:byebye\r\n' gives 'ssdp:byebye'.
	 */
	private String parseHeader(String ssdpPacket, String header){
		String value = "";

        int start = ssdpPacket.indexOf(header);
        if(start != -1){
	        int end	= ssdpPacket.indexOf(NEWLINE, start + header.length());
	        if(end != -1)	{
	        	value 	= ssdpPacket.substring(start + header.length(), end);
	        }
        }
        
        return value;
	}
	
}
