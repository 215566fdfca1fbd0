/*
 * Drives one Bluetooth serial device through a framed request/reply protocol and holds everything
 * read from it: connection state, calibration, clock dates, the ten-entry memory directory and the
 * last sample. Bytes from the socket listener built in SetContext are appended to byteArray. Each
 * exchange records punteroLectura and RXesperado, then waits on a CountDownLatch that onSerialRead
 * releases once enough bytes have arrived past that pointer. ComandoConRX and EnviarComandoACK run
 * each exchange on a worker thread while the caller waits on lockACK. Inicializar, Orientar and
 * ActualizarFirmware chain such exchanges on their own threads and report through
 * OnMessageListener. Dates live twice, as transient Date and saved millis: call Date2Long before
 * saving and Long2Date after loading.
 */
package com.example.coltapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serializable so SaveBIN can put the whole device into a Bundle. Every transient field (context,
 * listeners, socket, latch, lock, receive buffer and the Date fields) comes back null after
 * loading and has to be rebuilt through SetContext, inicializarCampos and Long2Date.
 */
public class COLTdevice implements Serializable {

    private static final long serialVersionUID = 1L;
    private transient OnMessageListener messageListener;  // Listener para comunicación con el fragmento
    private transient Context context; // Contexto de la aplicación
    /**
     * A new latch is created by every esperarRecepcion call and counted down by onSerialRead. It
     * is null until the first wait, which is why the listener checks it.
     */
    private transient CountDownLatch latch;
    public enum Estados{Apagado, Subiendo, Bajando, Preparado, Standby, Orientando, Iniciando,
        EsperandoOrientar
    }

    public enum Connected {False, Pending, True}
    public enum Tipo {CROJO, CAZUL, Cindefinido}
    public enum Condicion{Off, Activo, Pendiente}
    public enum Modos{Normal, Logging}

    public Estados Estado = Estados.Apagado;
    public Modos Modo = Modos.Normal;
    public Connected connected = Connected.False;

    public boolean Activo = false;
    public boolean NuevaMuestra = false;
    /**
     * While true, onSerialRead reads 9-byte chunks as live angle frames. Orientar sets it once the
     * device has accepted the orientation command.
     */
    public boolean bOrientando = false;
    /**
     * Set by onSerialRead once RXesperado bytes sit past punteroLectura. Cleared by each attempt
     * in ComandoConRX and EnviarComandoACK.
     */
    public boolean RXrecibido = false;

    public Condicion gCOndicion = Condicion.Off;
    /**
     * Set to 1 by connect errors, I/O errors and communication errors in OrientarError. Set to 0
     * on a successful connect and by APAGAR.
     */
    public int IntentarConectar = 0;
    /**
     * Live-angle stability counter: reset to 3 on any frame off target by 1 degree or more,
     * lowered by one on each frame within 1 degree.
     */
    public int gContadorListo = 0;
    /**
     * Index in byteArray where the reply to the current command starts. Reply bytes are read at
     * punteroLectura, punteroLectura+1, and so on.
     */
    public int punteroLectura = 0;
    public int inicializado = 0;
    public Procesamiento AcelProc = new Procesamiento();
    public transient List<Byte> byteArray = Collections.synchronizedList(new ArrayList<Byte>());  // no se guarda: lo llena el enlace mientras se guarda
    /**
     * Monitor shared by the caller and the worker thread of every blocking exchange. The caller
     * waits on it and the worker notifies it exactly once per exchange.
     */
    private transient Object lockACK = new Object();

    /**
     * Receives the count of jobs that started after gINITIME, computed in ProcesarFAT.
     */
    public int gMicrocortes = 0;
    Marcador gMarcador;
    /**
     * Ten directory entries, rebuilt by ProcesarFAT from 160 bytes of device memory. Entries that
     * are null or not Valida are skipped by Date2Long and Long2Date.
     */
    public FatEntry[] gFAT;


    public Tipo tCOLT;
    /**
     * 1 for CAZUL and 2 for any other type, set by Inicializar. Sent as the integer of message
     * kinds 4 and 7.
     */
    public int NCOLT;
    public int SN;
    public int HARDVERSION;
    public int SOFTMINVERSION;
    public int FIRMWAREVERSION;
    public int gMUESTRA;
    public int gContadorError;
    /**
     * Bytes onSerialRead must see past punteroLectura before it sets RXrecibido. It is 1 for
     * ACK-only commands and data length plus one for data commands.
     */
    public int RXesperado;
    public int gCFATPaginaInicio;
    public int gCFATPaginaFin;
    /**
     * Upper bound, inclusive, that MemSample accepts for a sample number. Set to 20 samples per
     * page over the selected job's pages.
     */
    public int gcFATmaxsamples;
    public transient Date gCFATFechaInicio;
    public long gCFATFechaInicioMillis;
    public double DEVIobj;
    public double QCobj;
    /**
     * Orientation target in degrees, read back from the device in Orientar. The live-angle handler
     * subtracts it from each HSTF reading.
     */
    public double dObjetivo;
    /**
     * Last live HSTF error against dObjetivo, in degrees, kept within -180..180.
     */
    public double ghstferror;
    public String deviceAddress;
    public String tHSTF;
    public String tDEVI;
    COLTsample UltimaSample;
    public COLTsample gUltimaSample;
    public transient Date gExpiracion;
    public long gExpiracionMillis;
    public transient Date gINITIME;
    public long gINITIMEMillis;
    public transient Date gTAGTIME;
    public long gTAGTIMEMillis;
    public transient Date gUltimaSinc;
    public long gUltimaSincMillis;
    public int gCODEL;
    public int gCODEH;


    public transient SerialSocket socket;
    public transient SerialListener serialListener;


    /**
     * The FAT array is always null here, because nothing has assigned it yet, so a fresh ten-slot
     * array is created. The marker starts INVALIDO until an orientation succeeds.
     */
    public COLTdevice(Context contextP, Tipo tipo) {
        this.SetContext(contextP);
        this.gMarcador = new Marcador();
        this.gMarcador.Estado = Marcador.EstadoOrientacion.INVALIDO;
        if(gFAT==null){this.gFAT = new FatEntry[10];}
        this.tCOLT = tipo;
    }
    /**
     * Shallow copy: AcelProc, gFAT, gMarcador, the samples, the Date objects and the receive
     * buffer are the same objects as in otra. Context, listeners and socket are not copied, so
     * SetContext must run before this copy connects. gMicrocortes is not copied and stays 0.
     * lockACK gets a new object from its field initializer.
     */
    public COLTdevice(COLTdevice otra) {
        this.Estado = otra.Estado;
        this.Modo = otra.Modo;
        this.connected = otra.connected;
        this.Activo = otra.Activo;
        this.NuevaMuestra = otra.NuevaMuestra;
        this.bOrientando = otra.bOrientando;
        this.RXrecibido = otra.RXrecibido;
        this.tCOLT = otra.tCOLT;
        this.NCOLT = otra.NCOLT;

        this.IntentarConectar = otra.IntentarConectar;
        this.SN = otra.SN;
        this.HARDVERSION = otra.HARDVERSION;
        this.SOFTMINVERSION = otra.SOFTMINVERSION;
        this.FIRMWAREVERSION = otra.FIRMWAREVERSION;
        this.gMUESTRA = otra.gMUESTRA;
        this.gContadorError = otra.gContadorError;
        this.gContadorListo = otra.gContadorListo;
        this.punteroLectura = otra.punteroLectura;
        this.RXesperado = otra.RXesperado;
        this.gCFATPaginaInicio = otra.gCFATPaginaInicio;
        this.gCFATPaginaFin = otra.gCFATPaginaFin;
        this.gcFATmaxsamples = otra.gcFATmaxsamples;
        this.gCFATFechaInicio = otra.gCFATFechaInicio;
        this.gCFATFechaInicioMillis=otra.gCFATFechaInicioMillis;
        this.inicializado = otra.inicializado;
        this.gCOndicion = otra.gCOndicion;
        this.DEVIobj = otra.DEVIobj;
        this.QCobj = otra.QCobj;
        this.dObjetivo = otra.dObjetivo;
        this.ghstferror = otra.ghstferror;
        this.deviceAddress = otra.deviceAddress;
        this.tHSTF = otra.tHSTF;
        this.tDEVI = otra.tDEVI;
        this.UltimaSample = otra.UltimaSample;
        this.gUltimaSample = otra.gUltimaSample;
        this.AcelProc = otra.AcelProc;
        this.gFAT = otra.gFAT;
        this.gMarcador = otra.gMarcador;
        this.gExpiracion = otra.gExpiracion;
        this.gExpiracionMillis=otra.gExpiracionMillis;

        this.gINITIME = otra.gINITIME;
        this.gINITIMEMillis=otra.gINITIMEMillis;

        this.gTAGTIME = otra.gTAGTIME;
        this.gTAGTIMEMillis=otra.gTAGTIMEMillis;

        this.gUltimaSinc = otra.gUltimaSinc;
        this.gUltimaSincMillis=otra.gUltimaSincMillis;

        this.gCODEL = otra.gCODEL;
        this.gCODEH = otra.gCODEH;

        this.byteArray=otra.byteArray;
    }
    /**
     * lockACK and byteArray are transient and come back null after deserialization, so this must
     * run before any command is sent.
     */
    public void inicializarCampos() {
        if (lockACK == null) {
            this.lockACK = new Object();
        }
        if (byteArray == null) {
            this.byteArray = Collections.synchronizedList(new ArrayList<Byte>());
        }

        // Agregá aquí otros campos transient que necesiten valores por defecto
    }
    /**
     * Must run before ColtConect, because the connection is opened with the serialListener built
     * here. Also run it after loading from a file, since the context and listener are transient.
     * The application context is kept rather than the caller's.
     */
    public void SetContext(Context contextP){
        this.context = contextP.getApplicationContext();
        this.serialListener = new SerialListener() {
            @Override
            public void onSerialConnect() {
                // A successful connect clears the retry flag and posts message kind 1 with value
                // 1.
                connected = COLTdevice.Connected.True;
                IntentarConectar = 0;
                enviarMensajeAlFragmento(1,1,"");
            }

            @Override
            public void onSerialConnectError(Exception e) {

                // Failure handling is shared with I/O errors: disconnect, which posts kind 1 value
                // 2, then mark IntentarConectar for a retry.
                CDdisconnect();
                IntentarConectar = 1;
            }

            @Override
            public void onSerialRead(byte[] datas) {

                // Every chunk is appended, even when no command is waiting. The list is cleared
                // only by ColtConect, so indexes from punteroLectura stay valid for the whole
                // connection.
                for (byte dato : datas) {
                    byteArray.add(dato);
                }

                if(!RXrecibido)
                {

                    // Counts only bytes after the current command's pointer. With punteroLectura
                    // 40 and RXesperado 9, the reply is complete once size reaches 49.
                    if((byteArray.size()-punteroLectura)>=RXesperado)
                    {
                        RXrecibido=true;
                        if (latch != null) {
                            latch.countDown();  // Desbloquea cuando se reciben los datos
                        }
                    }



                }



                // A live frame is one 9-byte chunk: byte 0 is skipped, bytes 1–4 hold HSTF and
                // bytes 5–8 hold DEVI, each a little-endian float in radians.
                if(bOrientando)
                {
                    // Only chunks of exactly nine bytes are parsed. A frame split over two reads,
                    // or merged with other bytes, produces no update.
                    if(datas.length == 9) {
                        byte[] buff = {datas[1], datas[2], datas[3], datas[4]};
                        float hstfRad = convertToFloat(buff);
                        buff[0] = datas[5];
                        buff[1] = datas[6];
                        buff[2] = datas[7];
                        buff[3] = datas[8];
                        float deviRad = convertToFloat(buff);
                        // DEVI is shown negated and converted to degrees with one decimal.
                        tDEVI = String.format("D:%.1f", -deviRad * 180 / 3.141592);
                        // The error uses the raw angle before the 0..360 shift below, then is
                        // wrapped into -180..180. For example, HSTF 350° with target 10° gives
                        // 340, which wraps to -20.
                        ghstferror = hstfRad * 180 / 3.141592 - dObjetivo;
                        while (ghstferror < -180) {
                            ghstferror = ghstferror + 360;
                        }
                        while (ghstferror > 180) {
                            ghstferror = ghstferror - 360;
                        }
                        // Only the displayed HSTF is shifted into 0..360. A reading of -0.5 rad is
                        // shown as about 331.4°.
                        if (hstfRad < 0) {
                            hstfRad = (float) (hstfRad + 2 * Math.PI);
                        }

                        tHSTF = String.format("H:%.1f", hstfRad * 180 / 3.141592);
                        // Starting from 3, three consecutive frames within 1 degree bring the
                        // counter to 0. A single frame off target resets it.
                        if (Math.abs(ghstferror) < 1) {
                            if (gContadorError > 0) {
                                gContadorError = gContadorError - 1;
                            }
                        } else {
                            gContadorError = 3;
                        }

                        // Kind 7 with the device number tells the listener that tDEVI, tHSTF and
                        // ghstferror changed. ActualizarFirmware also uses kind 7, with 0 or 1.
                        enviarMensajeAlFragmento(7,NCOLT,"");


                    }

                }
            }

            @Override
            public void onSerialIoError(Exception e) {

                CDdisconnect();
                IntentarConectar = 1;



            }

        };
    }
    public void setOnMessageListener(OnMessageListener listener) {
        this.messageListener = listener;
    }
    /**
     * Messages are dropped while no listener is set. Kinds used in this class: 1 connection (1 up,
     * 2 down), 2 error text, 3 progress percent, 4 initialization done, 5 communication error, 6
     * orientation result, 7 live angles or firmware outcome.
     */
    public void enviarMensajeAlFragmento(int tipo,int Entero, String mensaje)
    {
        if(this.messageListener!=null)
        {
            this.messageListener.MensajeCD(this.tCOLT, tipo,Entero, mensaje);
        }

    }
    /**
     * Combines four little-endian values, each expected in 0..255, into one long. For example,
     * {16, 2, 0, 0} gives 16 + 2·256 = 528. With all four at 255 the result is 4294967295, not -1.
     */
    public static long convertToLong(short[] array) {
        long resultado = ((array[0]) + (array[1]*256) + (array[2]*256*256)+ (array[3]*256*256*256));
        if((resultado)>(2147483648L)){
            resultado=resultado-0;
        }
        return resultado;
    }
    /**
     * Returns 1 when not connected, 2 outside Normal mode, 3 when no reply arrives, and 0 after
     * ProcesarFecha has stored gExpiracion.
     */
    public int LeerExpiracion() {


        byte[] buff = new byte[4];
        ResultadoConCheck[] RcC = { new ResultadoConCheck() };
        int TObase = 500;

        if (connected != Connected.True) {

            return 1;
        }

        if (Modo != Modos.Normal ) {

            return 2;
        }

        //EXPIRACION
        buff[0] = (byte) 0xC1;
        buff[1] = (byte) 0x40;
        buff[2] = (byte) 0xF0;
        buff[3] = (byte) 8;
        // Asks for 8 data bytes with two attempts. Only the first six are used by ProcesarFecha.
        RcC[0] = ComandoConRX(8, 2, TObase, buff);
        if (RcC[0].Check == 0) {
            return 3;
        }
        ProcesarFecha(0, RcC[0].ResultadoShortArray);
        return 0;
    }
    /**
     * Returns 1 when not connected, 2 outside Normal mode, 3 when no ACK arrives in three tries,
     * and 0 otherwise. The payload is second, minute, hour, day, month (1-based) and year minus
     * 2000, from the phone's local clock.
     */
    public int SetRTC() {

        int TObase = 500;

        if (connected != Connected.True) {

            return 1;
        }

        if (Modo != Modos.Normal) {

            return 2;
        }
        // Each field reads a new Calendar instance, so the clock is sampled separately for every
        // byte.
        byte[] comandoFecha = {Constants.COMANDO_SETRTC,
                (byte) Calendar.getInstance().get(Calendar.SECOND),
                (byte) Calendar.getInstance().get(Calendar.MINUTE),
                (byte) Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                (byte) Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                (byte) (Calendar.getInstance().get(Calendar.MONTH) + 1),
                (byte) (Calendar.getInstance().get(Calendar.YEAR) - 2000)};
        if (EnviarComandoACK(3, TObase, comandoFecha) == 0) {
            return 3;
        }
        return 0;
    }
    /**
     * Returns the device clock minus the phone clock in seconds: positive when the device is
     * ahead. Below API 26 it returns 0. The early-return codes 1–3 come from the same method, and
     * Inicializar discards the result.
     */
    public long LeerRTC() {

        byte[] buff = new byte[1];
        ResultadoConCheck[] RcC = { new ResultadoConCheck() };
        int TObase = 500;

        if (connected != Connected.True) {

            return 1;
        }

        if (Modo != Modos.Normal) {

            return 2;
        }

        //RTC
        buff[0] = Constants.COMANDO_GETRTC;

        RcC[0] = ComandoConRX(6, 2, TObase, buff);
        if (RcC[0].Check == 0) {

            return 3;
        }

        Date AuxCal = Calendar.getInstance().getTime();
        // Reply order is second, minute, hour, day, month, year-2000. The Date constructor counts
        // years from 1900, hence +100, and months from 0, hence -1.
        Date COLTdate = new Date(RcC[0].ResultadoShortArray[5] + 100, RcC[0].ResultadoShortArray[4] - 1, RcC[0].ResultadoShortArray[3], RcC[0].ResultadoShortArray[2], RcC[0].ResultadoShortArray[1], RcC[0].ResultadoShortArray[0]);
        Instant instantInicio = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instantInicio = AuxCal.toInstant();
        }
        Instant instantFin = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            instantFin = COLTdate.toInstant();
        }
        Duration duracion = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            duracion = Duration.between(instantInicio, instantFin);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return duracion.getSeconds();
        }
        else {return 0;}

    }
    /**
     * Decodes the device date layout (second, minute, hour, day, month, year-2000). Type 0 stores
     * the expiry and type 1 the last sync. Calendar.set leaves milliseconds from the current time
     * in place.
     */
    public void ProcesarFecha(int tipo, short[] buff)
    {
        Calendar calendar = Calendar.getInstance();
        Calendar AuxCal = Calendar.getInstance();
        Calendar AuxCal2 = Calendar.getInstance();

        calendar.set(buff[5] + 2000,buff[4]-1,buff[3],buff[2],buff[1],buff[0]);
        // Fixed floor dates. A decoded expiry earlier than AuxCal is raised to it, and for one
        // serial number it is raised to AuxCal2.
        AuxCal.set(2025,6,1);
        AuxCal2.set(2027,7,2);

        if (tipo == 0){
            gExpiracion=calendar.getTime();
            if(gExpiracion.compareTo(AuxCal.getTime())<0) {gExpiracion=AuxCal.getTime();};
            if(SN==24002 && gExpiracion.compareTo(AuxCal2.getTime())<0) {gExpiracion=AuxCal2.getTime();}
        }
        if(tipo == 1){
            gUltimaSinc=calendar.getTime();
        }
    }
    /**
     * Date2Long runs first, so the saved millis match the transient Dates. Loading code must
     * reverse this with Long2Date, inicializarCampos and SetContext before the object is used.
     */
    public void SaveBIN(File fff, String Child) {

        Bundle bundle = new Bundle();
        this.Date2Long();
        bundle.putSerializable("COLTX", this);
        File regfile = new File(fff,Child);
        FileHelper.saveSerializableObjects(bundle, regfile);

    }
    /**
     * A null Date becomes 0. gMarcador must be non-null and gFAT must have at least ten slots,
     * because both are read without checks.
     */
    public void Date2Long()
    {

        this.gINITIMEMillis = gINITIME != null ? gINITIME.getTime() : 0;
        this.gCFATFechaInicioMillis = gCFATFechaInicio != null ? gCFATFechaInicio.getTime() : 0;
        this.gTAGTIMEMillis = gTAGTIME != null ? gTAGTIME.getTime() : 0;
        this.gExpiracionMillis = gExpiracion != null ? gExpiracion.getTime() : 0;
        this.gUltimaSincMillis = gUltimaSinc != null ? gUltimaSinc.getTime() : 0;

        this.gMarcador.TiempoTagMillis =
                gMarcador.TiempoTag != null ? gMarcador.TiempoTag.getTime() : 0;
        this.gMarcador.TiempoOrientacionMillis =
                gMarcador.TiempoOrientacion != null ? gMarcador.TiempoOrientacion.getTime() : 0;

        // Only entries that are present and Valida are converted. Invalid entries keep whatever
        // millis they already had.
        for(int n=0;n<10;n++)
        {
            if (gFAT[n] != null && gFAT[n].Valida) {
                this.gFAT[n].FechaFinMillis =
                        gFAT[n].FechaFin != null ? gFAT[n].FechaFin.getTime() : 0;
                this.gFAT[n].FechaInicioMillis =
                        gFAT[n].FechaInicio != null ? gFAT[n].FechaInicio.getTime() : 0;
            }
        }
    }
    /**
     * Reads 4 bytes as a little-endian IEEE float. Fewer than four bytes makes getFloat throw
     * BufferUnderflowException.
     */
    public static float convertToFloat(byte[] array) {
        ByteBuffer buffer = ByteBuffer.wrap(array);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }
    /**
     * Inverse of convertToFloat. Orientar uses it to send the HSTF target to the device.
     */
    public static byte[] convertFloat2Byte(float FLOTANTE)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // For little endian order
        buffer.putFloat(FLOTANTE);
        return buffer.array();
    }
    /**
     * Each short is narrowed to its low byte before decoding, so values above 255 lose their high
     * bits.
     */
    public static float convertshortToFloat(short[] array) {

        byte[] arrayB = {(byte)array[0],
                (byte)array[1],(byte)array[2],(byte)array[3]
        };
        ByteBuffer buffer = ByteBuffer.wrap(arrayB);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }
    /**
     * Every Date is rebuilt, and a stored 0 becomes the epoch rather than null. After loading,
     * null checks such as gINITIME != null in ProcesarFAT are therefore true.
     */
    public void Long2Date()
    {

        this.gINITIME=new Date(this.gINITIMEMillis);
        this.gCFATFechaInicio=new Date(this.gCFATFechaInicioMillis);
        this.gTAGTIME=new Date(this.gTAGTIMEMillis);
        this.gExpiracion=new Date(this.gExpiracionMillis);
        this.gUltimaSinc=new Date(this.gUltimaSincMillis);

        this.gMarcador.TiempoTag=new Date(this.gMarcador.TiempoTagMillis);
        this.gMarcador.TiempoOrientacion=new Date(this.gMarcador.TiempoOrientacionMillis);

        for(int n=0;n<10;n++)
        {
            if (gFAT[n] != null && gFAT[n].Valida) {
                this.gFAT[n].FechaFin=new Date(this.gFAT[n].FechaFinMillis);
                this.gFAT[n].FechaInicio=new Date(this.gFAT[n].FechaInicioMillis);
            }
        }
    }
    /**
     * Blocks the calling thread for 300 ms. Returns 1 when not connected, 2 when no byte arrived
     * in that window, 3 when the newest byte is not -35, and 0 when it is.
     */
    public int CheckLogging() {
        if (connected != Connected.True) {
            return 1;
        }
        this.punteroLectura = byteArray.size();

        try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
        if(punteroLectura==byteArray.size()){return 2;}
        int ultimoValor = byteArray.get(byteArray.size()-1).byteValue();
        if(ultimoValor!=-35) {return 3;}
        return 0;

    }
    /**
     * Expects at least 160 values: ten entries of 16 bytes. Each entry holds start page (bytes
     * 0–1), start hour/minute/second (2–4), start day/month/year-2000 (5–7), end page (8–9) and
     * end time in the same order (10–15).
     */
    public void ProcesarFAT(short[] FAT)
    {

        int n, m;
        int index;
        int Validas = 0;
        int Nreal;
        long AuxSegundos;
        long diffInMs;
        Calendar calendar = Calendar.getInstance();

        // Creates the array when it is missing, for example after a copy from an object with no
        // FAT.
        if (this.gFAT == null) {
            this.gFAT = new FatEntry[10];
        }

        this.gMicrocortes = 0;
        for (n = 0; n < 10; n++) {
            if (this.gFAT[n] == null) {
                this.gFAT[n] = new FatEntry();
            }
            // An entry of sixteen 255s counts as empty. Any byte below 255 marks it valid.
            index = n * 16;
            this.gFAT[n].Valida = false;

            for (m = 0; m < 16; m++) {
                if (FAT[index + m] < 255) {
                    this.gFAT[n].Valida = true;
                }
            }

            if (this.gFAT[n].Valida) {
                Validas++;
                this.gFAT[n].PaginaInicio = FAT[index] + FAT[index + 1] * 256;
                this.gFAT[n].PaginaFinal = FAT[index + 8] + FAT[index + 9] * 256;
                calendar.set(FAT[index + 7] + 2000, FAT[index + 6] - 1, FAT[index + 5], FAT[index + 2], FAT[index + 3], FAT[index + 4]);
                this.gFAT[n].FechaInicio = calendar.getTime();

                //SACO FECHA FIN MALITO CON BYTE 15 MAS A 200
                if (FAT[index + 15] > 200) {
                    // An end-year byte above 200 means no end time was stored. The end time is
                    // then read from the last written page, or set to start plus 5 s when the job
                    // has no page past its start.
                    if (this.gFAT[n].PaginaFinal > this.gFAT[n].PaginaInicio) {
                        this.gFAT[n].FechaFin = LeerTiempoPagina(this.gFAT[n].PaginaFinal - 1);
                        if (this.gFAT[n].FechaFin == null) {   // sin respuesta del COLT: Orientar lo da como error de comunicacion
                            // -2 tells Orientar the device did not answer. Later entries are left
                            // unparsed and gMicrocortes stays 0.
                            this.gMUESTRA = -2;
                            return;
                        }
                    } else {
                        calendar.setTime(this.gFAT[n].FechaInicio);
                        calendar.add(Calendar.SECOND, 5);
                        this.gFAT[n].FechaFin = calendar.getTime();
                    }
                } else {
                    calendar.set(FAT[index + 15] + 2000, FAT[index + 14] - 1, FAT[index + 13], FAT[index + 10], FAT[index + 11], FAT[index + 12]);
                    this.gFAT[n].FechaFin = calendar.getTime();
                }

                Log.d("INFOJOSE", String.format(Locale.US, "ValidFAT: %d", n));
                Log.d("INFOJOSE", String.format(Locale.US, "Paginas:%d - %d", this.gFAT[n].PaginaInicio, this.gFAT[n].PaginaFinal));
                Log.d("INFOJOSE", this.gFAT[n].FechaInicio.toString());
                Log.d("INFOJOSE", this.gFAT[n].FechaFin.toString());
            }
        }

        //Aquí determino cauntos posteriores hay para determinar si lo he vaciado o no.
        //Mientras hago una revision de la FAT validez para ver si fue tirada por un micocorte
        int ContadorTrabajosPosteriores = 0;
        // Selects the first entry, by index, that started before gTAGTIME and whose duration
        // covers the tag time. gTAGTIME must be set before this runs, since it is read without a
        // null check.
        Nreal = -1;

        for (n = 0; n < 10; n++) {
            if (this.gFAT[n].Valida){
                if(this.gINITIME!=null) {
                    if (this.gFAT[n].FechaInicio.getTime() > this.gINITIME.getTime()) {
                        ContadorTrabajosPosteriores++;
                    }
                }
                // For example, a job starting 10 s before the tag and lasting 60 s is chosen,
                // because 10 000 ms is less than 60 000 ms.
                if (this.gFAT[n].FechaInicio.getTime() < this.gTAGTIME.getTime()) { //solo evaluo dentro de un sistema con el mismo tag

                    diffInMs = gTAGTIME.getTime() - this.gFAT[n].FechaInicio.getTime();
                    AuxSegundos = this.gFAT[n].FechaFin.getTime() - this.gFAT[n].FechaInicio.getTime();
                    if (diffInMs < AuxSegundos) {
                        Nreal = n;
                        // Setting n to 100 ends the loop, so entries after the chosen one are not
                        // counted in gMicrocortes.
                        n=100;
                    }
                }
            }
        }
        this.gMicrocortes = ContadorTrabajosPosteriores;

        // No job contains the tag time. Orientar reports this as result 2.
        if (Nreal == -1) {
            this.gMUESTRA = -1; //INVALIDO
            return;
        }

        // Four samples per second plus 2 s. A tag 10 s after the job start gives (10 000 +
        // 2000)·4/1000 = 48.
        diffInMs = this.gTAGTIME.getTime() - this.gFAT[Nreal].FechaInicio.getTime() + 2000;
        this.gMUESTRA = (int)((4 * diffInMs) / 1000);

        this.gCFATPaginaInicio = this.gFAT[Nreal].PaginaInicio;
        this.gCFATPaginaFin = this.gFAT[Nreal].PaginaFinal;
        //REVISAR EL NUMERO DE MAXIMAS MUESTRAS
        this.gcFATmaxsamples = ((this.gFAT[Nreal].PaginaFinal - this.gFAT[Nreal].PaginaInicio + 1) * 20);
        // At 20 samples per page, pages 100 to 104 allow (104 - 100 + 1)·20 = 100 samples.
        this.gCFATFechaInicio = this.gFAT[Nreal].FechaInicio;
        Log.d("INFOJOSE", String.format(Locale.US, "Ultimo Inicio: %d", this.gCFATPaginaInicio));
    }
    /**
     * Decodes a 12-byte stored sample: three 24-bit little-endian axes (bytes 0–8), temperature
     * from byte 9 and the low nibble of byte 11, battery from byte 10 and the high nibble of byte
     * 11.
     */
    public COLTsample ProcesarSampleMEM(short[] SAMPLE) {

        COLTsample Respuesta = new COLTsample();
        long AX;
        long AY;
        long AZ;
        long AT;
        double TEMP;
        double[] Amecanicos;
        double HSTF;
        double DEVI;
        double VBAT;
        short[] centralBytes = new short[4];

        System.arraycopy(SAMPLE, 0, centralBytes, 0, 3);
        // The fourth byte becomes 0xFF when the top byte of the 24-bit value is 0x80 or more, and
        // 0 otherwise, before convertToLong combines the four bytes.
        if(centralBytes[2]>=0x80){centralBytes[3]=0xFF;}
        else{centralBytes[3]=0x00;}
        AX = convertToLong(centralBytes);

        System.arraycopy(SAMPLE, 3, centralBytes, 0, 3);
        if(centralBytes[2]>=0x80){centralBytes[3]=0xFF;}
        else{centralBytes[3]=0x00;}
        AY = convertToLong(centralBytes);

        System.arraycopy(SAMPLE, 6, centralBytes, 0, 3);
        if(centralBytes[2]>=0x80){centralBytes[3]=0xFF;}
        else{centralBytes[3]=0x00;}
        AZ = convertToLong(centralBytes);

        byte nibbleTemp;
        short byteTemp;
        nibbleTemp = (byte) (SAMPLE[11] & 0x0F);
        byteTemp = SAMPLE[9];

        // AT/16 equals byte9·16 + nibble, a 12-bit reading. A reading of 0x73C (1852) gives
        // exactly 25 °C, and each 9.05 counts above that lowers the result by one degree.
        AT = byteTemp*256+nibbleTemp*16;
        TEMP = 25 - (((double)AT / 16 - 0x73C) / 9.05);

        Amecanicos = AcelProc.CalcularMecanicos(AX, AY, AZ);
        // Battery uses byte 10 as the high byte and the top nibble of byte 11, read as an
        // unsigned 16-bit value.
        short VBATint = (short) ((SAMPLE[10]*256)  +  (SAMPLE[11] & 0xF0));
        // Volts = raw/16/4096·3300·2/1000. A raw value of 0x9B00 gives 2480/4096·6.6 ≈ 4.0 V.
        VBAT = (((double)(VBATint & 0xFFFF) /16) / 4096 * 3300*2/1000);

        DEVI = AcelProc.CalcularDEVI(AX, AY, AZ)*(180/Math.PI);
        // HSTF is taken relative to the offset read by Inicializar, then wrapped into -180..180.
        // ProcesarSampleOnline does neither.
        HSTF = (AcelProc.CalcularHSTF(AX, AY, AZ)*(180/Math.PI))-AcelProc.getHSTFrel();
        while(HSTF<-180){HSTF=HSTF+360;}
        while(HSTF>180){HSTF=HSTF-360;}

        Respuesta.AX = Amecanicos[0];
        Respuesta.AY = Amecanicos[1];
        Respuesta.AZ = Amecanicos[2];
        Respuesta.MODULO = Amecanicos[3];
        Respuesta.DEVI = DEVI;
        Respuesta.HSTF = HSTF;
        Respuesta.Temp = TEMP;
        Respuesta.Volt = VBAT;

        // Only gUltimaSample is updated. UltimaSample is set by OnlineSampleProc.
        this.gUltimaSample = Respuesta;


        return Respuesta;
    }
    /**
     * Decodes the 18-byte live reply: four 4-byte little-endian values for X, Y, Z and
     * temperature, then a 2-byte little-endian battery value. The axes are used as received, with
     * no sign handling.
     */
    public COLTsample ProcesarSampleOnline(short[] SAMPLE){


        COLTsample Respuesta = new COLTsample();
        long AX;
        long AY;
        long AZ;
        long AT;
        double TEMP;
        double[] Amecanicos;
        double HSTF;
        double DEVI;
        double VBAT;
        short[] centralBytes = new short[4];

        System.arraycopy(SAMPLE, 0, centralBytes, 0, 4);
        AX = convertToLong(centralBytes);

        System.arraycopy(SAMPLE, 4, centralBytes, 0, 4);
        AY = convertToLong(centralBytes);

        System.arraycopy(SAMPLE, 8, centralBytes, 0, 4);
        AZ = convertToLong(centralBytes);

        System.arraycopy(SAMPLE, 12, centralBytes, 0, 4);
        AT = convertToLong(centralBytes);
        TEMP = 25 - (((double)AT / 16 - 0x73C) / 9.05);

        System.arraycopy(SAMPLE, 16, centralBytes, 0, 2);


        Amecanicos = AcelProc.CalcularMecanicos(AX, AY, AZ);
        short VBATint = (short) (centralBytes[0]  + centralBytes[1]*256);
        VBAT = (((double)(VBATint & 0xFFFF) /16) / 4096 * 3300*2/1000);

        DEVI = AcelProc.CalcularDEVI(AX, AY, AZ)*(180/Math.PI);
        HSTF = (AcelProc.CalcularHSTF(AX, AY, AZ)*(180/Math.PI));

        Respuesta.AX = Amecanicos[0];
        Respuesta.AY = Amecanicos[1];
        Respuesta.AZ = Amecanicos[2];
        Respuesta.MODULO = Amecanicos[3];
        Respuesta.DEVI = DEVI;
        Respuesta.HSTF = HSTF;
        Respuesta.Temp = TEMP;
        Respuesta.Volt = VBAT;

        this.gUltimaSample = Respuesta;
        return Respuesta;

    }
    /**
     * The listener hears kind 1 value 2 before the state changes. A second call repeats that
     * message and skips the socket step.
     */
    public void CDdisconnect() {
        this.enviarMensajeAlFragmento(1,2,"");
        this.connected = Connected.False;


        if(this.socket == null){
            return;
        }
        this.socket.disconnect();
        this.socket = null;

    }
    /**
     * Marks the device active even when no attempt is made. A connection is opened only from
     * False, and a missing or disabled adapter simply leaves it False for a later call.
     */
    public void ColtConect() {
        this.Activo = true;
        if (this.connected == Connected.False) {
            Log.d("INFOJOSE", "Intento");
            try {

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                    Log.d("INFOJOSE", "ColtConect: adaptador BT no disponible, reintentando...");
                    return;
                }

                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(this.deviceAddress);
                // Pending is set before connect, so calls that arrive while connecting do not open
                // a second socket.
                this.connected = Connected.Pending;
                this.socket = new SerialSocket(this.context, device);
                this.byteArray.clear(); //-- Aqui vacia solo cuando crea -- ESO EVITA CONFLICTOS
                this.punteroLectura = 0;
                this.socket.connect(this.serialListener);
            } catch (Exception e) {
                // Any failure here, including a bad address, goes through the connect-error path:
                // disconnect and set IntentarConectar.
                this.serialListener.onSerialConnectError(e);
            }
        }
    }
    /**
     * Frame layout: 0xAC, start byte, length N, 255-N, payload, checksum, end byte. The length is
     * one byte, so payloads are limited to 255. Does not wait for any reply. When not connected it
     * posts kind 2 with the not-connected text.
     */
    public void EnviarComando(byte[] buf) {

        if (this.connected != Connected.True) {
            this.enviarMensajeAlFragmento(2,1,this.context.getString(R.string.not_connected));
            return;
        }

        int N = buf.length;
        byte[] data = new byte[N + 6];
        data[0] = (byte) 0xAC;
        data[1] = (byte) Constants.PROTOCOLO_INIBYTE;
        data[2] = (byte) N;
        data[3] = (byte) (255 - N);

        byte chksum = (byte) 0xFF;
        byte n;
        for (n = 0; n < N; n++) {
            data[n + 4] = buf[n];
            chksum = (byte) (buf[n] + chksum);
        }
        // The checksum makes 0xFF + payload + checksum ≡ 0 mod 256. For payload {0x10}: 0xFF +
        // 0x10 wraps to 0x0F, and 256 - 15 gives 0xF1.
        chksum = (byte) (255 - chksum);
        chksum = (byte) (chksum + 1);
        data[N + 4] = chksum;
        data[N + 5] = (byte) Constants.PROTOCOLO_ENDBYTE;

        // The connection is checked again just before the write, because it can drop between
        // building the frame and sending it.
        // A failed write is left to the caller's reply timeout.
        if(this.connected == Connected.True) {
            // A write error is only printed. Callers learn of it when their reply wait times out.
            try {
                this.socket.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public int EnviarComandoByteACK(int Insistencias, int TimeOut, byte Comando){
        byte[] combuf = {Comando};
        return this.EnviarComandoACK(Insistencias,TimeOut,combuf);
    }
    public void EnviarComandoByte(byte Comando) {
        byte[] combuf = {Comando};
        this.EnviarComando(combuf);
    }
    /**
     * Returns 1 once a reply's first byte is -85, and 0 after Insistencias attempts without one.
     * It also returns 0 when not connected at entry. Blocks the caller for up to about
     * Insistencias × TimeOut ms. The frame is built exactly as in EnviarComando.
     */
    public int EnviarComandoACK(int Insistencias,int TimeOut, byte[] buf) {

        int[] respuesta = new int[1];
        respuesta[0] = 0;
        if (this.connected != Connected.True) {return respuesta[0];}

        Thread Gthread1 = new Thread(new Runnable() {
            public void run() {


                // The worker prepares a Looper, as the other exchange threads do.
                Looper.prepare();
                byte[] data;
                int n;
                int Intentos = Insistencias;
                int N = buf.length;
                data = new byte[N+6];
                data[0] = (byte) 0xAC;
                data[1] = (byte) Constants.PROTOCOLO_INIBYTE;
                data[2]= (byte)N;
                data[3] = (byte) (255-N);

                byte chksum = (byte) 0xFF;
                for( n = 0; n<N; n++) {
                    data[n + 4] = buf[n];
                    chksum = (byte)(buf[n] + chksum);
                }
                chksum=(byte)(255-chksum);
                chksum=(byte)(chksum+1);
                data[N+4]= chksum;
                data[N+5] = (byte) Constants.PROTOCOLO_ENDBYTE;
                respuesta[0] = 0;
                if(connected == Connected.True) {

                    int tflag = 0;
                    punteroLectura = byteArray.size();
                    RXrecibido = false;
                    // One byte is enough to wake the wait. The first byte past the pointer is then
                    // checked for the ACK value.
                    RXesperado = 1;

                    while ((tflag == 0 ) && (Intentos>0))
                    {
                        Log.d("INFOJOSE", String.format(Locale.US,"    Intentos:%d", Intentos)  );
                        Intentos = Intentos - 1;
                        // Each attempt moves the pointer to the current end of the buffer, so late
                        // bytes from an earlier attempt are not read as this reply.
                        punteroLectura = byteArray.size();
                        RXrecibido = false;
                        try {
                            Log.d("COLTdevice", "Attempting to write. SerialSocket is: " + (socket == null ? "null" : "not null"));
                            if (socket != null) {
                                socket.write(data);
                            } else {
                                Log.e("COLTdevice", "SerialSocket is null, cannot write.");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();    // sin escritura no llega el ACK: cuenta como intento fallido
                        }

                        esperarRecepcion(TimeOut);
                        Log.d("INFOJOSE", "    Salimos");

                        if(RXrecibido){
                            tflag=1;
                            Log.d("INFOJOSE", "    RXok");
                            // Unlike ComandoConRX, a wrong first byte here only causes another
                            // attempt.
                            int ACK = byteArray.get(punteroLectura).byteValue();
                            if(ACK != -85)  {
                                tflag=0;
                                Log.d("INFOJOSE", "    ACK fail");
                            }
                        }
                    }

                    // If no ACK arrived within the attempts, the result stays 0. Callers treat 0
                    // as failure.
                    if(tflag == 0) //Mensaje no recibido, lanza estado rojo
                    {
                        // The notify is always sent on this path, so the caller never waits
                        // forever for a failed exchange.
                        respuesta[0] = 0;

                        synchronized (lockACK) {
                            lockACK.notify();
                        }
                        return;
                    }

                    respuesta[0] = 1;
                    RXrecibido = false;
                    synchronized (lockACK) {  //RETORNO ACA PARA QUE SALGA EL fRAGMENT
                        lockACK.notify();
                    }
                    return;   // un segundo notify despertaria al siguiente comando antes de su respuesta





                }
                // Reached only when the connection dropped after the entry check. The result stays
                // 0.
                synchronized (lockACK) {  //RETORNO ACA PARA QUE SALGA EL fRAGMENT
                    lockACK.notify();
                }
            }
        });

        // The caller blocks here until the worker thread notifies. The result is read from the
        // one-element array the worker wrote into. The worker starts with the lock held, so its
        // notify cannot come before the wait.
        synchronized (lockACK) {
            Gthread1.start();
            try {
                lockACK.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return respuesta[0];


    }
    /**
     * Waits up to timeoutMs for onSerialRead to count down the current latch. If the reply
     * completes before this new latch exists, the count-down hits the old one and this waits out
     * the full timeout. Callers still see success through RXrecibido.
     */
    public void esperarRecepcion(long timeoutMs) {
        latch = new CountDownLatch(1);
        try {
            // Espera con timeout
            boolean recibido = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            if (recibido) {
                Log.d("Bluetooth", "Datos recibidos.");
            } else {
                Log.e("Bluetooth", "Timeout esperando datos.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code later on the same thread can see the
            // interruption.
            Thread.currentThread().interrupt();
            Log.e("Bluetooth", "Interrupción en la espera.");
        }
    }
    /**
     * Reads the timestamp at offset 242 of a 256-byte page. Page 5 gives 5·256 + 242 = 1522, sent
     * as F2 05 00. Ten bytes are requested and only the first six are decoded.
     */
    public Date LeerTiempoPagina(int Pagina) {

        ResultadoConCheck[] RcC = {new ResultadoConCheck()};
        Calendar calendar = Calendar.getInstance();
        long Direccion1;
        byte[] comando = new byte[5];
        long Direccion = Pagina;

        Direccion1 = Direccion * 256 + 242;

        comando[0] = Constants.COMANDO_LEECADENA;
        comando[1] = (byte) (Direccion1 & 0xff);
        comando[2] = (byte) ((Direccion1 & 0xff00) >> 8);
        comando[3] = (byte) ((Direccion1 & 0xff0000) >> 16);
        comando[4] = 10;
        RcC[0] = ComandoConRX(10, 3, 500, comando);

        // The time bytes here are ordered hour, minute, second, day, month, year-2000. This
        // differs from ProcesarFecha. A failed read gives null.
        if (RcC[0].Check != 1) return null;
        // Calendar months are 0-based, hence the -1. Milliseconds come from the current time.
        calendar.set(RcC[0].ResultadoShortArray[5] + 2000, RcC[0].ResultadoShortArray[4] - 1, RcC[0].ResultadoShortArray[3], RcC[0].ResultadoShortArray[0], RcC[0].ResultadoShortArray[1], RcC[0].ResultadoShortArray[2]);
        return calendar.getTime();
    }
    /**
     * Check is 1 when the device replied with the ACK plus RXesperados bytes, each stored as
     * 0..255. It is 0 after Insistencias timeouts or when the first reply byte is not -85. Each
     * attempt waits TimeOut·2 ms. For 4-byte replies it also fills ResultadoFloat and
     * ResultadoLong.
     */
    public ResultadoConCheck ComandoConRX(int RXesperados,int Insistencias,int TimeOut, byte[] comando) {


        ResultadoConCheck RcC = new ResultadoConCheck();
        RcC.ResultadoShortArray = new short[RXesperados];
        // On failure the result keeps its own zero-filled array of the requested length.
        short[] Recibidos = new short[RXesperados];

        Thread Gthread1 = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                int Intentos = Insistencias;
                punteroLectura = byteArray.size();
                RXrecibido = false;
                while((!RXrecibido) && (Intentos>0))
                {
                    Intentos = Intentos - 1;
                    punteroLectura = byteArray.size();
                    RXrecibido = false;
                    // The wait target is the ACK byte plus the data bytes, which is why
                    // RXesperados + 1 is used. It is set before the write, so an early ACK is
                    // not taken as the whole reply.
                    RXesperado = RXesperados+1;
                    // EnviarComando posts a not-connected message and sends nothing when the link
                    // is down, so that attempt ends in a timeout.
                    EnviarComando(comando);
                    esperarRecepcion(TimeOut*2L);
                }

                if(!RXrecibido) //Mensaje no recibido, lanza estado rojo
                {
                    RcC.Check = 0;
                    synchronized (lockACK) {
                        lockACK.notify();
                    }
                    return;
                }
                RXrecibido = false;

                // The ACK is checked once, after the wait loop. A wrong first byte fails the
                // command without another attempt.
                int ACK = byteArray.get(punteroLectura).byteValue();
                if(ACK != -85)  {
                    RcC.Check = 0;
                    synchronized (lockACK) {
                        lockACK.notify();
                    }
                    return;
                }

                for (int contador = 0; contador < RXesperados; contador++) {
                    // Data starts one byte after the ACK. Negative Java bytes are shifted into
                    // 0..255, so -1 becomes 255.
                    Recibidos[contador] =  byteArray.get(punteroLectura + contador + 1);
                    if(Recibidos[contador]<0){
                        Recibidos[contador]=(short) (Recibidos[contador]+256);
                    }
                }
                RcC.ResultadoShortArray = Recibidos;
                RcC.Check = 1;

                if(RXesperados == 4)
                {
                    RcC.ResultadoFloat = convertshortToFloat(RcC.ResultadoShortArray);
                    RcC.ResultadoLong = convertToLong(RcC.ResultadoShortArray);

                }


                synchronized (lockACK) {
                    lockACK.notify();
                }
            }
        });

        // The same wait and notify handshake as EnviarComandoACK: the worker cannot notify until
        // the caller has entered wait and released the lock.
        synchronized (lockACK) {
            Gthread1.start();
            try {
                lockACK.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return RcC;

    }
    /**
     * Check 2 means the sample number is outside 0..gcFATmaxsamples inclusive, and no command is
     * sent. Otherwise it asks for 12 bytes, two tries of 2000 ms each. The number is sent as 3
     * little-endian bytes, so 70000 (0x011170) becomes 70 11 01.
     */
    public ResultadoConCheck MemSample(int NMuestra) {
        ResultadoConCheck[] RcC = { new ResultadoConCheck() };
        byte[] comando = new byte[4];
        int TObase = 500;
        if ((NMuestra >= 0) && (NMuestra <= this.gcFATmaxsamples)) {
            comando[0] = Constants.COMANDO_BUSCARSAMPLE;
            comando[1] = (byte) (NMuestra & 0xff);
            comando[2] = (byte) ((NMuestra & 0xff00) >> 8);
            comando[3] = (byte) ((NMuestra & 0xff0000) >> 16);

            RcC[0] = ComandoConRX(12, 2, TObase*2, comando);
            return RcC[0];

        } else {
            RcC[0] = new ResultadoConCheck();
            RcC[0].Check = 2;
            return RcC[0];
        }

    }
    /**
     * Requests one 18-byte live sample with a single attempt of 1000 ms.
     */
    public ResultadoConCheck OnlineSample() {
        ResultadoConCheck[] RcC = { new ResultadoConCheck() };
        byte[] comando = new byte[2];
        int TObase = 500;

        comando[0] = Constants.COMANDO_PEDIRSAMPLE;
        comando[1] = 1;
        RcC[0] = ComandoConRX(18, 1, TObase, comando);

        return RcC[0];
    }
    /**
     * Returns 0 when a sample was decoded into UltimaSample and gUltimaSample, and 1 on any
     * failure. NuevaMuestra is true only after a success.
     */
    public int OnlineSampleProc() {

        ResultadoConCheck[] RcC = { new ResultadoConCheck() };


        NuevaMuestra = false;
        RcC[0] = OnlineSample();
        if (RcC[0].Check>0) {
            NuevaMuestra=true;
            this.UltimaSample=ProcesarSampleOnline(RcC[0].ResultadoShortArray);
            return 0;
        }
        return 1;
    }
    /**
     * Returns at once. The work runs on its own thread and results arrive as OrientarError
     * messages, followed by live frames once bOrientando is set. Order: stop logging, read and
     * parse the FAT, set and read the page, correct the sample index, read the sample and its
     * neighbours, check verticality, then write, read back and start the orientation target.
     */
    public void Orientar() {

        ResultadoConCheck[] RcC = { new ResultadoConCheck() };

        Thread Gthread1 = new Thread(new Runnable() {
            public void run() {

                DEVIobj = 0;
                QCobj = 0;
                Looper.prepare();
                byte[] comando = new byte[5];

                byte[] comandoFirm = new byte[1];
                int TObase = 500;

                //START
                StopLogging(1,300);

                // The blind stop sends no ACK check. The extra 400 ms lets the device settle
                // before the FAT read.
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Modo = Modos.Normal;

                comando[0] = Constants.COMANDO_LEEFAT;
                comando[1] = 0;
                comando[2] = 0;
                comando[3] = 0;
                comando[4] = 0;
                // 160 bytes cover the ten 16-byte directory entries that ProcesarFAT expects.
                RcC[0] = ComandoConRX(0xA0, 2, TObase, comando);
                if (RcC[0].Check == 0) {
                    OrientarError(1,1);
                    return;
                }

                ProcesarFAT(RcC[0].ResultadoShortArray);

                // -2 means a page timestamp read failed (communication error). -1 means no job
                // contains the tag time, reported as result 2.
                if (gMUESTRA==-2){
                    OrientarError(1,7);
                    return;
                }
                if (gMUESTRA==-1){
                    OrientarError(2,1);
                    return;
                }

                comando[0] = Constants.COMANDO_SETPAGINA;
                comando[1] = (byte)(gCFATPaginaInicio & 0xFF);
                comando[2] = (byte)((gCFATPaginaInicio & 0xFF00)>>8);
                comando[3] = 0;
                comando[4] = 0;
                if(EnviarComandoACK(3,300,comando)==0) {
                    OrientarError(1,2); return;}

                comando[0] = Constants.COMANDO_GETPAGINA;
                RcC[0] = ComandoConRX(2, 3, 500, comando);
                if (RcC[0].Check == 0) {
                    OrientarError(1,3);
                    return;
                }
                // The page read back is only logged, not compared with gCFATPaginaInicio.
                int PAG = RcC[0].ResultadoShortArray[0] + RcC[0].ResultadoShortArray[1]*256;
                Log.d("INFOJOSE", String.format(Locale.US, "GET PAGINA:%d", PAG )  );
                Log.d("INFOJOSE", String.format(Locale.US, "Sample:%d", gMUESTRA) );

                //Para revisar error de tiempo con el tiempo teorico

                Calendar calendar = Calendar.getInstance();


                // This is the page holding the estimated sample, at 20 samples per page, capped at
                // the last written page. Start page 100 with sample 48 gives page 102.
                int PagAux = gCFATPaginaInicio + gMUESTRA/20;
                if(PagAux>gCFATPaginaFin-1){PagAux=gCFATPaginaFin-1;}
                calendar.setTime(gCFATFechaInicio);
                // The theoretical time assumes 5 s per page and marks the end of the page. Page
                // 102 from start 100 gives start + 15 s.
                calendar.add(Calendar.SECOND, 5*(PagAux-gCFATPaginaInicio+1));
                Date FechaTeorica = calendar.getTime();
                Date FechaAux = LeerTiempoPagina(PagAux);
                if (FechaAux == null) {
                    OrientarError(1,7);
                    return;
                }
                // The drift is in whole seconds, theoretical minus recorded. It moves the sample
                // index by 4 per second, so a page stamped 2 s early adds 8.
                long ErrorT = (FechaTeorica.getTime() - FechaAux.getTime())/1000;
                gMUESTRA = (int) (gMUESTRA+(4*ErrorT));
                Log.d("INFOJOSE", String.format(Locale.US,"ErrorT:%d",ErrorT )  );

                COLTsample CSamplePRE;
                COLTsample CSample;
                COLTsample CSamplePOST;

                RcC[0] = MemSample(gMUESTRA);
                if (RcC[0].Check == 2) {

                    OrientarError(2,1);
                    return;
                }
                // Check 2 means the corrected index fell outside the job (result 2). Check 0 means
                // the device did not answer (communication error 4).
                if (RcC[0].Check == 0) {
                    OrientarError(1,4);
                    return;
                }

                CSample = ProcesarSampleMEM(RcC[0].ResultadoShortArray);

                RcC[0] = MemSample(gMUESTRA - 1);
                if (RcC[0].Check != 1) {    // 2: la vecina cae fuera del trabajo, como la muestra misma
                    OrientarError(RcC[0].Check == 2 ? 2 : 1,5);
                    return;
                }

                CSamplePRE = ProcesarSampleMEM(RcC[0].ResultadoShortArray);

                RcC[0] = MemSample(gMUESTRA + 1);
                if (RcC[0].Check != 1) {
                    OrientarError(RcC[0].Check == 2 ? 2 : 1,6);
                    return;
                }

                CSamplePOST = ProcesarSampleMEM(RcC[0].ResultadoShortArray);


                Log.d("INFOJOSE", String.format(Locale.US,"Devi:%.1f , %.1f , %.1f", CSample.DEVI,CSamplePRE.DEVI,CSamplePOST.DEVI)  );
                Log.d("INFOJOSE", String.format(Locale.US,"Hstf:%.1f , %.1f , %.1f", CSample.HSTF,CSamplePRE.HSTF,CSamplePOST.HSTF) );
                Log.d("INFOJOSE", String.format(Locale.US,"MOD:%.3f , %.3f , %.3f", CSample.MODULO,CSamplePRE.MODULO,CSamplePOST.MODULO) );

                // These marker fields are written before the verticality check, so a rejected
                // orientation still updates them.
                gMarcador.Devi = CSample.DEVI;
                gMarcador.Temperatura = CSample.Temp;
                gMarcador.TiempoOrientacion = Calendar.getInstance().getTime();

                //CALCULAR LA CALIDAD SLO SE SI ESTA RECIBIENDO BIEN OK LEO EL MARCADOR
                //+ Y LO GENERO MANDANADLO A LA LISTA

                float QC= AcelProc.CalcularQC(CSample, CSamplePRE, CSamplePOST);

                // The QC score uses the sample and both neighbours. Only the central sample's DEVI
                // and HSTF define the target.
                double DEVI = CSample.DEVI; //O TENGO QUE MANDAR LOS PROCESADOS???
                // The HSTF in degrees is sent as a little-endian float in radians. Reading it back
                // with COMANDO_GETOBJ sets dObjetivo, which the live-angle handler compares against.
                float hstfRadianes = (float) (CSample.HSTF/180*Math.PI);
                DEVIobj = DEVI;
                QCobj = QC;
                gMarcador.QC = QC;

                // A tilt beyond the threshold marks the marker INVALIDO, reports result 3 and
                // sends nothing to the device.
                if (Math.abs(CSample.DEVI)>Constants.UMBRAL_VERTICAL){
                    gMarcador.Estado = Marcador.EstadoOrientacion.INVALIDO;
                    OrientarError(3,1);
                    return;
                }


                // Success, kind 6 value 0, is reported before the target is written. A later
                // failure then posts a communication error as well.
                OrientarError(0,1);

                Log.d("INFOJOSE", String.format(Locale.US,"Devi:%.1f", DEVI)  );
                Log.d("INFOJOSE", String.format(Locale.US,"Hstf:%.1f", CSample.HSTF)  );

                byte[] buff;
                buff = convertFloat2Byte(hstfRadianes);
                comando[0] = Constants.COMANDO_SETOBJ;
                comando[1] = buff[0];
                comando[2] = buff[1];
                comando[3] = buff[2];
                comando[4] = buff[3];
                if(EnviarComandoACK(3,300,comando)==0) {
                    OrientarError(1,7); return;}

                comando[0] = Constants.COMANDO_GETOBJ;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {OrientarError(1,8); return;}
                // dObjetivo is taken from the device's stored float, so live frames are compared
                // with the value the device actually holds.
                dObjetivo = RcC[0].ResultadoFloat*(float)(180/Math.PI);

                comandoFirm[0] = Constants.COMANDO_ORIENTAR;
                if(EnviarComandoACK(3,300,comandoFirm)==0) {
                    OrientarError(1,9); return;}

                // Starting the counter at 3 means three aligned frames are needed before it reads
                // 0.
                gContadorError = 3;
                bOrientando = true;

            }
        });

        Gthread1.start();



    }
    /**
     * Returns 1 when the ping is acknowledged within five tries of 300 ms, and 0 otherwise. This
     * is the reverse of the 0-means-success codes used by LeerExpiracion and SetRTC.
     */
    public int CheckPING() {

        if(EnviarComandoByteACK(5,300,(byte) Constants.PROTOCOLO_PING)==0) {
            return 0;
        }
        return 1;
    }
    /**
     * Returns 0 on every path. The power-down byte is sent without waiting for an ACK, and the
     * socket is left open. Local state is reset so a later Inicializar starts over.
     */
    public int APAGAR() {

        if (connected != Connected.True) {

            return 0;
        }
        this.StopLogging(0,300);
        this.EnviarComandoByte((byte) Constants.COMANDO_POWERDOWN);
        Estado = Estados.Apagado;
        IntentarConectar=0;
        inicializado = 0;
        gCOndicion = Condicion.Off;
        return 0;
    }
    /**
     * Sends the single raw byte 0xAC with no framing, after waiting Espera ms. With Ciego 1 it
     * returns 1 without checking. Otherwise it returns the CheckPING result after 100 ms. Returns
     * 0 with a kind-2 message when not connected.
     */
    public int StopLogging(int Ciego, int Espera) {

        if (connected != Connected.True) {
            this.enviarMensajeAlFragmento(2,1,this.context.getString(R.string.not_connected));

            return 0;}
        int N = 1;
        byte[] data = new byte[N];
        data[0] = (byte) 0xAC;
        Log.d("INFOJOSE","----------------------------------stoplogging");

        try {
            Thread.sleep(Espera);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        Log.d("INFOJOSE","----------------------------------stoplogging B");
        if(connected == Connected.True) {
            try {
                this.socket.write(data);
            } catch (IOException e) {
                // A write failure is thrown to the caller as a RuntimeException. Inicializar and
                // Orientar do not catch it, so it ends their worker thread.
                throw new RuntimeException(e);
            }
            }

        if(Ciego==1) {return 1;}

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return this.CheckPING();

    }
    /**
     * Disconnects first, then posts kind 2 value 2 with the step number that failed.
     */
    public void IniError(int ErrorN)
    {

        this.CDdisconnect();
        this.enviarMensajeAlFragmento(2,2, this.context.getString(R.string.error_de_inicializaci_n) + " " + ErrorN);

    }
    /**
     * ErrorN 1 is a communication failure: disconnect, mark for reconnect, and post kind 5 with
     * the step code AuxN. Any other ErrorN, such as 0 success, 2 no job or sample out of range, or
     * 3 not vertical, posts kind 6 with ErrorN and drops AuxN.
     */
    public void OrientarError(int ErrorN, int AuxN) {

        switch (ErrorN){
            case 1: { //ERROR DE orientacion
                this.CDdisconnect();
                IntentarConectar=1;
                this.enviarMensajeAlFragmento(5,2,this.context.getString(R.string.error_de_comunicacion) + " " + AuxN);
                break;
            }
            default: {
                this.enviarMensajeAlFragmento(6,ErrorN, "");
                break;
            }
        }


    }
    /**
     * Progress is posted as kind 3 with the percentage.
     */
    public void SetProgress(int Prog)
    {

        enviarMensajeAlFragmento(3,Prog,"");

    }
    /**
     * Returns at once and flashes on its own thread. The image has a 9-value header whose value at
     * index 8, times 2, gives the page count. Each 640-byte page is erased, written in ten 64-byte
     * blocks, then checked as four 160-byte checksums. The array must hold at least 9 + 640·NPAG
     * values.
     */
    public void ActualizarFirmware(short[] shortArray) {



        Thread Gthread1 = new Thread(new Runnable() {
            public void run() {

                // The reset is sent without waiting for an ACK before the first erase.
                EnviarComandoByte((byte) Constants.COMANDO_RESET);

                int length = shortArray.length;

                int POR;


                ResultadoConCheck[] RcC = { new ResultadoConCheck() };

                int NPAG =  shortArray[8] *2;
                byte HH;
                byte MM;
                byte LL;
                int ADDRESS = 0x1000;
                byte[] comandoBorrar=new byte[5];;
                byte[] comandoCHK=new byte[5];
                byte[] comandoEscribir=new byte[68];
                comandoBorrar[0] = (byte) Constants.BOOT_BORRAR;
                comandoBorrar[4] = 64;
                double v;

                int chkok;
                int AUX;
                int punteroaux;
                int CHKSUM;

                // La pagina solo avanza si el checksum fue correcto
                for(int pagina=0;pagina<NPAG;) {
                    // Progress is the share of finished pages. Page 3 of 12 posts 25.
                    v = (double) pagina *100/ (double)NPAG;
                    POR = (int) v;
                    SetProgress(POR);
                    // Pages map to 0x1000 + 640·page. Page 3 is 6016 = 0x001780, sent as LL 0x80,
                    // MM 0x17, HH 0x00.
                    ADDRESS = 0x1000 + 640 * pagina;
                    int puntero = 640 * pagina + 9;

                    HH = (byte) Math.floor(ADDRESS / 256 / 256);
                    ADDRESS = ADDRESS - (HH * 256 * 256);
                    MM = (byte) Math.floor(ADDRESS / 256);
                    LL = (byte) (ADDRESS - (MM * 256));

                    comandoBorrar[1] = LL;
                    comandoBorrar[2] = MM;
                    comandoBorrar[3] = HH;


                    Log.d("INFOJOSE", String.format(Locale.US,"---------------------------------------Mando Borrar: %d", pagina));
                    RcC[0] = ComandoConRX(1, 2, 500, comandoBorrar);
                    // An erase with no reply only posts kind 7 value 1. Writing continues, and the
                    // checksum step decides whether the page is redone.
                    if (RcC[0].Check == 0) {

                        Log.d("INFOJOSE", String.format(Locale.US,"Error Borrar" ));
                        enviarMensajeAlFragmento(7,1,"");

                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    comandoEscribir[0] = (byte) Constants.BOOT_ESCRIBIR;
                    for(int k=0;k<10;k++)
                    {
                        ADDRESS = 0x1000 + 640 * pagina + 64*k;

                        HH = (byte) Math.floor(ADDRESS / 256/ 256);
                        ADDRESS = ADDRESS - (HH * 256 * 256);
                        MM = (byte) Math.floor(ADDRESS / 256);
                        LL = (byte) (ADDRESS - (MM * 256));

                        comandoEscribir[1] = LL;
                        comandoEscribir[2] = MM;
                        comandoEscribir[3] = HH;


                        for(int m=0;m<64;m++)
                        {
                            comandoEscribir[4+m]= (byte)shortArray[puntero];
                            puntero++;
                        }

                        Log.d("INFOJOSEm", String.format(Locale.US,"Mando Escribir" ));
                        RcC[0] = ComandoConRX(1, 2, 500, comandoEscribir);
                        // A failed block write is only logged. The checksum comparison below
                        // catches it.
                        if (RcC[0].Check == 0) {

                            Log.d("INFOJOSE", String.format(Locale.US,"Error Escribir" ));

                        }


                    }


                    comandoCHK[0] = (byte) Constants.BOOT_CHKSUM;

                    comandoCHK[4] = (byte)0xA0;
                    chkok = 1;

                    for(int h=0;h<4;h++)
                    {
                        ADDRESS = 0x1000 + 640 * pagina + h*160;

                        HH = (byte) Math.floor(ADDRESS / 256/ 256);
                        ADDRESS = ADDRESS - (HH * 256 * 256);
                        MM = (byte) Math.floor(ADDRESS / 256);
                        LL = (byte) (ADDRESS - (MM * 256));

                        comandoCHK[1] = LL;
                        comandoCHK[2] = MM;
                        comandoCHK[3] = HH;

                        Log.d("INFOJOSE", String.format(Locale.US,"---------Mando CHK: %d",h));

                        // Each check covers 160 bytes (0xA0) from the block start. Two reply bytes
                        // form a little-endian 16-bit sum.
                        RcC[0] = ComandoConRX(2, 2, 500, comandoCHK);
                        if (RcC[0].Check == 0) {
                            Log.d("INFOJOSE", String.format(Locale.US,"Error CHSUM RX"));
                            enviarMensajeAlFragmento(7,1,"");   // sin respuesta no se puede verificar: se corta
                            return;
                        }

                        // The local sum adds 80 little-endian 16-bit words of the image and keeps
                        // the low 16 bits.
                        CHKSUM =    RcC[0].ResultadoShortArray[0] + RcC[0].ResultadoShortArray[1]*256;
                        AUX = 0;
                        punteroaux = 640*pagina+9+h*160;
                        for(int x=0;x<80;x++)
                        {
                            AUX = AUX + shortArray[punteroaux++];
                            AUX = AUX + shortArray[punteroaux++]*256;
                        }

                        if(CHKSUM != (AUX & 0xFFFF))
                        {
                            Log.d("INFOJOSE", String.format(Locale.US, "--------Error CHSUM------"));
                            h=100;
                            chkok = 0;
                        }

                    }
                    // The page index advances only when all four checksums match. Otherwise the
                    // same page is erased and written again.
                    if(chkok==1) {pagina++;}
                }
                Log.d("INFOJOSE", String.format("Listo"));
                // Completion returns the device to normal mode and posts kind 7 value 0.
                EnviarComandoByte((byte) Constants.COMANDO_MODONORMAL);
                enviarMensajeAlFragmento(7,0,"");
            }
        });

        Gthread1.start();
    }
    /**
     * Returns at once. The sequence runs on its own thread and posts progress as kind 3. Any
     * failed step calls IniError with a step code and stops. Success ends with inicializado 1,
     * condition Activo, state Standby and message kind 4.
     */
    public void Inicializar() {

        byte Color;

        // The colour byte sent to the device and NCOLT both follow tCOLT. Any type other than
        // CAZUL is treated as red.
        if (this.tCOLT == Tipo.CAZUL) {Color = Constants.COLOR_AZUL;this.NCOLT=1;} else {Color = Constants.COLOR_ROJO; this.NCOLT = 2;}
        Thread Gthread1;

        Gthread1 = new Thread(new Runnable() {
            public void run() {

                double[][] Matriz = new double[3][3];
                Looper.prepare();

                byte[] buff = new byte[4];
                ResultadoConCheck[] RcC = { new ResultadoConCheck() };
                int TObase = 500;
                byte[] comando = new byte[2];

                // Several blind stops, each followed by COMANDO_MODONORMAL, are sent before the first
                // acknowledged command, so a device in any mode ends up listening.
                StopLogging(1,300);

                SetProgress(0);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                StopLogging(1,300);
                EnviarComandoByte((byte) Constants.COMANDO_MODONORMAL);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                StopLogging(1,300);
                EnviarComandoByte((byte) Constants.COMANDO_MODONORMAL);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                StopLogging(1,300);
                EnviarComandoByte((byte) Constants.COMANDO_MODONORMAL);
                Modo  = Modos.Normal;
                //RESPONDE
                SetProgress(5);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //STOPLOGGING
                SetProgress(9);
                // This stop waits for a ping, but its result is not checked.
                StopLogging(0,300);

                try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}

                //INICIO
                SetProgress(14);
                // comandoI is reused at the end for the sample request.
                byte[] comandoI = {(byte) Constants.COMANDO_SETCOLOR, Color};

                if (EnviarComandoACK(3, 300, comandoI )==0){IniError(2);return;}
                SetProgress(18);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //LEER LA INFORMACION DEL DISPOSITIVO
                SetProgress(22);
                // Device information: serial, hardware and minimum software versions, each a pair
                // of bytes combined as low + high·1000.
                buff[0] = (byte) Constants.COMANDO_LEEREEPROM;
                buff[1] = 0;
                buff[2] = 0;
                buff[3] = 6;
                RcC[0] = ComandoConRX(6, 2,TObase, buff);
                if (RcC[0].Check == 0) {IniError(3);return;}
                short[] RXbuff = RcC[0].ResultadoShortArray;
                // Bytes 15 and 3 give 15 + 3·1000 = 3015.
                SN = RXbuff[0] + RXbuff[1]*1000;
                HARDVERSION = RXbuff[2] + RXbuff[3]*1000;
                SOFTMINVERSION = RXbuff[4] + RXbuff[5]*1000;
                byte[] comandoB = {(byte) Constants.COMANDO_GETID};
                RcC[0] = ComandoConRX(8, 2,TObase, comandoB);
                if (RcC[0].Check == 0) {IniError(3);return;}
                short[] RXbuff1 = RcC[0].ResultadoShortArray;
                // Only bytes 4 and 5 of the 8-byte ID reply are used.
                FIRMWAREVERSION = RXbuff1[4] + RXbuff1[5]*1000;





                //LEER LOS PARAMETROS DE LA CALIBRACION
                comando[0] = (byte) Constants.COMANDO_PARAMLEER;
                // Calibration parameters are read by index: 0–2 are integer offsets from
                // ResultadoLong, 3–5 are float gains, and 6–14 are the 3×3 matrix in row order.
                // Each uses a 4-byte reply.
                SetProgress(26);
                comando[1] = 0;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                long OffsetX,OffsetY,OffsetZ;
                float GainX,GainY,GainZ;
                if (RcC[0].Check == 0) {
                    IniError(4);
                    return; }
                OffsetX = RcC[0].ResultadoLong;
                AcelProc.setAXoffset(OffsetX);
                SetProgress(30);
                comando[1] = 1;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {
                    IniError(5);
                    return; }
                OffsetY = RcC[0].ResultadoLong;
                AcelProc.setAYoffset(OffsetY);
                SetProgress(33);
                comando[1] = 2;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(6); return; }
                OffsetZ = RcC[0].ResultadoLong;
                AcelProc.setAZoffset(OffsetZ);
                SetProgress(36);
                comando[1] = 3;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(7);return; }
                GainX = RcC[0].ResultadoFloat;
                AcelProc.setAXgain(GainX);
                SetProgress(39);
                comando[1] = 4;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(8);return;}
                GainY = RcC[0].ResultadoFloat;
                AcelProc.setAYgain(GainY);
                SetProgress(42);
                comando[1] = 5;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(9);return; }
                GainZ = RcC[0].ResultadoFloat;
                AcelProc.setAZGain(GainZ);
                SetProgress(45);
                comando[1] = 6;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(10);return; }
                Matriz[0][0] = RcC[0].ResultadoFloat;
                SetProgress(50);
                comando[1] = 7;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(11);return; }
                Matriz[0][1] = RcC[0].ResultadoFloat;
                SetProgress(55);
                comando[1] = 8;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(12);return; }
                Matriz[0][2] = RcC[0].ResultadoFloat;
                SetProgress(60);
                comando[1] = 9;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(13);return; }
                Matriz[1][0] = RcC[0].ResultadoFloat;
                SetProgress(65);
                comando[1] = 10;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(14);return; }
                Matriz[1][1] = RcC[0].ResultadoFloat;
                SetProgress(70);
                comando[1] = 11;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(15);return; }
                Matriz[1][2] = RcC[0].ResultadoFloat;
                SetProgress(75);
                comando[1] = 12;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(16);return; }
                Matriz[2][0] = RcC[0].ResultadoFloat;
                SetProgress(80);
                comando[1] = 13;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(17);return; }
                Matriz[2][1] = RcC[0].ResultadoFloat;
                SetProgress(85);
                comando[1] = 14;
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {IniError(18); return;}
                Matriz[2][2] = RcC[0].ResultadoFloat;
                //DEVO MODIFICAR LAS MATRICES DE LA PROCESADORA COLTPROC
                AcelProc.setMatriz(Matriz);
                // The matrix is handed over only after all nine entries were read, so a failure
                // part-way leaves the previous matrix in place.
                SetProgress(90);
                //LEER HSTF REL
                comando[0] = Constants.COMANDO_GETHSTFREL;
                // The relative HSTF is stored in radians. 57.29579 is degrees per radian, matching
                // the degree units ProcesarSampleMEM subtracts it in.
                RcC[0] = ComandoConRX(4, 2,TObase, comando);
                if (RcC[0].Check == 0) {
                    IniError(19); return;                }
                AcelProc.setHSTFrel(RcC[0].ResultadoFloat*57.29579F);

                // Only bytes 2 and 3 of this 8-byte read are kept.
                buff[0] = (byte) 0xC1;
                buff[1] = 0;
                buff[2] = (byte) 0xF0;
                buff[3] = (byte) 8;
                RcC[0] = ComandoConRX(8, 2,TObase, buff);
                if (RcC[0].Check == 0) {
                    IniError(20);return;   }
                short[] CODELL = RcC[0].ResultadoShortArray;
                gCODEL = CODELL[2];
                gCODEH = CODELL[3];
                //EXPIRACION
                buff[0] = (byte) 0xC1;
                // Same read as LeerExpiracion, with the same floor dates applied in ProcesarFecha.
                buff[1] = (byte) 0x40;
                buff[2] = (byte) 0xF0;
                buff[3] = (byte) 8;
                RcC[0] = ComandoConRX(8, 2,TObase, buff);
                if (RcC[0].Check == 0) {
                    IniError(20);return;  }
                ProcesarFecha(0, RcC[0].ResultadoShortArray);

                //ULTIMA SINCRONIZACION
                buff[0] = (byte) 0xC1;
                // The last sync date uses the same byte layout, stored without any floor.
                buff[1] = (byte) 0x80;
                buff[2] = (byte) 0xF0;
                buff[3] = (byte) 8;
                RcC[0] = ComandoConRX(8, 2,TObase, buff);
                if (RcC[0].Check == 0) {
                    IniError(21);return;  }
                ProcesarFecha(1, RcC[0].ResultadoShortArray);

                Calendar calendar = Calendar.getInstance();

                // Continues only when the expiry is not before now and not before the last sync.
                // Otherwise it posts kind 2 value 3 and stops without disconnecting, leaving
                // inicializado at 0.
                if(!((gExpiracion.compareTo(calendar.getTime()) >=0) &&
                        (gExpiracion.compareTo(gUltimaSinc)>=0 ))) {
                    enviarMensajeAlFragmento(2, 3,
                            context.getString(R.string.error_de_expiracion));

                    return;
                }




                //RTC
                LeerRTC();
                // The LeerRTC offset above is discarded, and the device clock is then overwritten
                // with phone time.
                SetProgress(95);
                if (SetRTC()!=0) {
                    IniError(22); return; }

                //esta esperar  250 debe ir

                try {
                    // Pause between setting the clock and the first sample request.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Same request as OnlineSample, but with two attempts. The decoded sample fills
                // gUltimaSample for the log lines below.
                comandoI[0] = Constants.COMANDO_PEDIRSAMPLE; comandoI[1] = 1;
                RcC[0] = ComandoConRX(18, 2,TObase, comandoI);
                if (RcC[0].Check == 0) {
                    IniError(23); return; }
                short[] RXbuff2 = RcC[0].ResultadoShortArray;
                ProcesarSampleOnline(RXbuff2);
                SetProgress(100);
                inicializado=1;
                gCOndicion= COLTdevice.Condicion.Activo;


                Log.d("INFOJOSE", String.format("SAMPLE COLT"));
                Log.d("INFOJOSE", String.format(Locale.US,"Devi:%.1f", gUltimaSample.DEVI)  );
                Log.d("INFOJOSE", String.format(Locale.US,"Hstf:%.1f",gUltimaSample.HSTF) );
                Log.d("INFOJOSE", String.format(Locale.US,"Temp:%.1f",gUltimaSample.Temp) );
                Log.d("INFOJOSE", String.format(Locale.US,"Volt:%.1f",gUltimaSample.Volt) );
                Log.d("INFOJOSE", String.format(Locale.US,"AX:%.2f",gUltimaSample.AX) );
                Log.d("INFOJOSE", String.format(Locale.US,"AY:%.2f",gUltimaSample.AY) );
                Log.d("INFOJOSE", String.format(Locale.US,"AZ:%.2f",gUltimaSample.AZ) );
                Log.d("INFOJOSE", String.format(Locale.US,"MOD:%.3f",gUltimaSample.MODULO) );
                // The connection is marked True again before the completion message.
                connected = Connected.True;
                Estado = Estados.Standby;
                enviarMensajeAlFragmento(4,NCOLT,"");


            }
        });

        Gthread1.start();


    }

    /**
     * Receives every notification from the device: which device, the message kind, an integer
     * value and an optional text.
     */
    public interface OnMessageListener {
        void MensajeCD(Tipo tipo, int tipoMensaje, int entero, String mensaje);
    }

}
