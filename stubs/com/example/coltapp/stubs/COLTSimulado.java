package com.example.coltapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not the real device: a plain COLT tool for Robolectric. It is plugged into
 * Robolectric's Bluetooth shadows (a named BluetoothDevice, a ScanResult for the LE scanner, a GATT
 * serial service) and answers the COLTdevice protocol from its own state, on its own thread, a few
 * ms after each write. Its licence stays expired: the expiry it holds is in the past, its serial
 * number is never 24002, and a licence update is never acknowledged.
 */
public class COLTSimulado {

    // Servicio serie, el mismo que busca SerialSocket
    static final UUID SERVICIO = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int ACK = 0xAB;
    static final int MUESTRA_MS = 250;         // 4 muestras por segundo
    static final int MUESTRAS_PAGINA = 20;

    // ---- Estado que fija un test o una prueba ----
    public final String direccion;
    public final String nombre;
    private int sn = 21007;
    public int hardware = 3001;
    public int softMin = 1;
    public int firmware = 2005;
    public final long[] offsets = {1200, -800, 350};
    public final float[] ganancias = {16000f, 16200f, 15800f};
    public final float[] matriz = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    public float hstfRel = 0.1f;                // radianes
    public double bateria = 3.9;                // V
    public double temperatura = 31.5;           // grados C
    public long desfaseReloj = 0;               // ms del reloj del COLT respecto del telefono
    public int codeL = 17, codeH = 42;
    private final Calendar expiracion = fecha(2025, 9, 30);
    public final Calendar ultimaSinc = fecha(2025, 3, 1);

    // ---- Estado propio ----
    private final List<double[]> actitudes = new ArrayList<>();   // {ms, hstf, devi}
    private final List<long[]> trabajos = new ArrayList<>();      // {pagina inicio, ms inicio, ms fin o -1, desfase}
    private final byte[] flash = new byte[0x80000];
    private final ByteArrayOutputStream entrada = new ByteArrayOutputStream();
    private final ScheduledExecutorService hilo = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "COLTSimulado");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> enVivo;
    private volatile boolean apagado = false;
    private int pagina = 0;
    private float objetivo = 0;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic caractTX;

    private COLTSimulado(String nombre, String direccion) {
        this.nombre = nombre;
        this.direccion = direccion;
        Arrays.fill(flash, (byte) 0xFF);
        setActitud(0, 10);
    }

    /** Crea la herramienta y la publica en el adaptador (Bluetooth ya encendido). */
    public static COLTSimulado instalar(String nombre, String direccion, int rssi) {
        COLTSimulado colt = new COLTSimulado(nombre, direccion);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(direccion);
        shadowOf(device).setName(nombre);
        shadowOf(device).setGattConnectionInterceptor(colt::nuevaConexion);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        return colt;
    }

    public void setSN(int sn) {
        if (sn == 24002) throw new IllegalArgumentException("ese numero de serie no es de esta herramienta");
        this.sn = sn;
    }

    public int getSN() {
        return sn;
    }

    public Calendar getExpiracion() {
        return (Calendar) expiracion.clone();
    }

    /** Gira la herramienta: HSTF y DEVI en grados, desde este momento. */
    public synchronized void setActitud(double hstf, double devi) {
        actitudes.add(new double[]{System.currentTimeMillis(), hstf, devi});
    }

    public boolean isApagado() {
        return apagado;
    }

    public synchronized boolean isRegistrando() {
        return !trabajos.isEmpty() && trabajos.get(trabajos.size() - 1)[2] < 0;
    }

    public byte[] leerFlash(int direccion, int n) {
        return Arrays.copyOfRange(flash, direccion, direccion + n);
    }

    /** Corta el enlace, como un COLT que se aleja. */
    public void cortarEnlace() {
        hilo.schedule(() -> {
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) shadowOf(g).notifyDisconnection(direccion);
        }, 5, TimeUnit.MILLISECONDS);
    }

    static Calendar fecha(int anio, int mes, int dia) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(anio, mes - 1, dia, 12, 0, 0);
        return c;
    }

    // ---------------------------------------------------------------- GATT

    private void nuevaConexion(BluetoothGatt g) {
        if (apagado) return;     // apagado: nunca contesta
        BluetoothGattService servicio = new BluetoothGattService(SERVICIO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        servicio.addCharacteristic(rx);
        servicio.addCharacteristic(tx);
        shadowOf(g).addDiscoverableService(servicio);
        shadowOf(g).allowCharacteristicNotification(tx);
        BluetoothGattCallback delApp = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gg, int status, int estado) {
                if (estado == BluetoothProfile.STATE_DISCONNECTED) detenerTodo();
                delApp.onConnectionStateChange(gg, status, estado);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gg, int status) {
                delApp.onServicesDiscovered(gg, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gg, BluetoothGattDescriptor d, int status) {
                delApp.onDescriptorWrite(gg, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gg, BluetoothGattCharacteristic c, int status) {
                recibir(c.getValue().clone());
                delApp.onCharacteristicWrite(gg, c, status);
            }
        });
        hilo.schedule(() -> {
            synchronized (this) {
                detenerTodo();
                gatt = g;
                app = delApp;
                caractTX = tx;
                entrada.reset();
            }
            shadowOf(g).notifyConnection(direccion);
        }, 5, TimeUnit.MILLISECONDS);
    }

    private void recibir(byte[] datos) {
        hilo.schedule(() -> procesar(datos), 3, TimeUnit.MILLISECONDS);
    }

    private void notificar(byte[] datos) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback a = app;
        if (g == null || a == null || apagado) return;
        for (int i = 0; i < datos.length; i += 20) {
            a.onCharacteristicChanged(g, caractTX, Arrays.copyOfRange(datos, i, Math.min(datos.length, i + 20)));
        }
    }

    private void responder(byte... datos) {
        byte[] r = new byte[datos.length + 1];
        r[0] = (byte) ACK;
        System.arraycopy(datos, 0, r, 1, datos.length);
        notificar(r);
    }

    // ---------------------------------------------------------------- Protocolo

    private synchronized void procesar(byte[] datos) {
        if (apagado) return;
        if (datos.length == 1 && (datos[0] & 0xFF) == 0xAC && entrada.size() == 0) {
            detenerTodo();      // AC solo: termina el registro o la transmision en vivo
            return;
        }
        entrada.write(datos, 0, datos.length);
        byte[] b = entrada.toByteArray();
        int i = 0;
        while (i < b.length) {
            if ((b[i] & 0xFF) != 0xAC) { i++; continue; }
            if (b.length - i < 4) break;
            int n = b[i + 2] & 0xFF;
            if ((b[i + 1] & 0xFF) != 0xAA || (b[i + 3] & 0xFF) != 255 - n) { i++; continue; }
            if (b.length - i < n + 6) break;
            byte[] payload = Arrays.copyOfRange(b, i + 4, i + 4 + n);
            int chk = 0xFF;
            for (byte x : payload) chk = (chk + (x & 0xFF)) & 0xFF;
            chk = (256 - chk) & 0xFF;
            if ((b[i + 4 + n] & 0xFF) == chk && (b[i + 5 + n] & 0xFF) == 0xBB && n > 0) {
                comando(payload);
            }
            i += n + 6;
        }
        entrada.reset();
        entrada.write(b, i, b.length - i);
    }

    private void comando(byte[] p) {
        if (isRegistrando()) return;      // registrando no atiende comandos
        int c = p[0] & 0xFF;
        switch (c) {
            case 0xBA:                    // modo normal
            case 0xFC:                    // color
            case 0x07:                    // ping
                responder();
                break;
            case 0xA1:                    // EEPROM
                responder((byte) (sn % 1000), (byte) (sn / 1000), (byte) (hardware % 1000),
                        (byte) (hardware / 1000), (byte) (softMin % 1000), (byte) (softMin / 1000));
                break;
            case 0xF0:                    // identificacion
                responder((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) (firmware % 1000), (byte) (firmware / 1000), (byte) 0, (byte) 0);
                break;
            case 0xC3: {                  // parametro de calibracion
                int k = p[1];
                ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                if (k < 3) bb.putInt((int) offsets[k]);
                else if (k < 6) bb.putFloat(ganancias[k - 3]);
                else bb.putFloat(matriz[k - 6]);
                responder(bb.array());
                break;
            }
            case 0x6C:                    // HSTF relativo
                responder(flotante(hstfRel));
                break;
            case 0xC1: {                  // flash de configuracion
                int dir = p[1] & 0xFF;
                if (dir == 0x00) responder((byte) 0, (byte) 0, (byte) codeL, (byte) codeH, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                else if (dir == 0x40) responder(Arrays.copyOf(smhDMY(expiracion.getTimeInMillis()), 8));
                else if (dir == 0x80) responder(Arrays.copyOf(smhDMY(ultimaSinc.getTimeInMillis()), 8));
                break;
            }
            case 0x36:                    // leer reloj
                responder(smhDMY(ahoraCOLT()));
                break;
            case 0x37: {                  // fijar reloj
                Calendar cal = Calendar.getInstance();
                cal.set(p[6] + 2000, p[5] - 1, p[4], p[3], p[2], p[1]);
                desfaseReloj = cal.getTimeInMillis() / 1000 * 1000 - System.currentTimeMillis() / 1000 * 1000;
                responder();
                break;
            }
            case 0x66:                    // muestra en linea
                responder(muestraEnLinea());
                break;
            case 0x77:                    // iniciar registro
                responder();
                long inicio = trabajos.isEmpty() ? 0 : paginaFinal(trabajos.get(trabajos.size() - 1)) + 1;
                trabajos.add(new long[]{inicio, System.currentTimeMillis(), -1, desfaseReloj});
                break;
            case 0x70:                    // FAT
                responder(fat());
                break;
            case 0x7A:                    // fijar pagina
                pagina = (p[1] & 0xFF) | (p[2] & 0xFF) << 8;
                responder();
                break;
            case 0x7B:                    // leer pagina
                responder((byte) pagina, (byte) (pagina >> 8));
                break;
            case 0x4A: {                  // hora de una pagina
                int dir = (p[1] & 0xFF) | (p[2] & 0xFF) << 8 | (p[3] & 0xFF) << 16;
                responder(Arrays.copyOf(tiempoPagina(dir / 256), 10));
                break;
            }
            case 0x79: {                  // muestra de memoria
                int n = (p[1] & 0xFF) | (p[2] & 0xFF) << 8 | (p[3] & 0xFF) << 16;
                responder(muestraMemoria(pagina * MUESTRAS_PAGINA + n));
                break;
            }
            case 0x69:                    // fijar objetivo
                objetivo = ByteBuffer.wrap(p, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                responder();
                break;
            case 0x6A:                    // leer objetivo
                responder(flotante(objetivo));
                break;
            case 0x68:                    // transmision en vivo
                responder();
                enVivo = hilo.scheduleAtFixedRate(this::paqueteEnVivo, MUESTRA_MS, MUESTRA_MS, TimeUnit.MILLISECONDS);
                break;
            case 0xFD:                    // apagar: no contesta y corta el enlace
                detenerTodo();
                apagado = true;
                BluetoothGatt g = gatt;
                gatt = null;
                if (g != null) hilo.schedule(() -> shadowOf(g).notifyDisconnection(direccion), 5, TimeUnit.MILLISECONDS);
                break;
            case 0xB3: {                  // borrar 640 bytes
                int dir = direccion3(p);
                Arrays.fill(flash, dir, dir + 640, (byte) 0xFF);
                responder((byte) 0);
                break;
            }
            case 0xB2: {                  // escribir 64 bytes
                System.arraycopy(p, 4, flash, direccion3(p), 64);
                responder((byte) 0);
                break;
            }
            case 0xB8: {                  // suma de 80 palabras
                int dir = direccion3(p), suma = 0;
                for (int k = 0; k < 160; k += 2) suma += (flash[dir + k] & 0xFF) + (flash[dir + k + 1] & 0xFF) * 256;
                responder((byte) suma, (byte) (suma >> 8));
                break;
            }
            default:                      // F8 (arranque: se reinicia), la licencia y lo demas: sin respuesta
                break;
        }
    }

    private static int direccion3(byte[] p) {
        return (p[1] & 0xFF) | (p[2] & 0xFF) << 8 | (p[3] & 0xFF) << 16;
    }

    private synchronized void detenerTodo() {
        if (enVivo != null) {
            enVivo.cancel(false);
            enVivo = null;
        }
        if (isRegistrando()) trabajos.get(trabajos.size() - 1)[2] = System.currentTimeMillis();
    }

    private long ahoraCOLT() {
        return System.currentTimeMillis() + desfaseReloj;
    }

    private static byte[] flotante(float f) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array();
    }

    private static byte[] smhDMY(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return new byte[]{(byte) c.get(Calendar.SECOND), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.MONTH) + 1), (byte) (c.get(Calendar.YEAR) - 2000)};
    }

    private static byte[] hmsDMY(long ms) {
        byte[] t = smhDMY(ms);
        return new byte[]{t[2], t[1], t[0], t[3], t[4], t[5]};
    }

    // ---------------------------------------------------------------- Memoria

    private static long muestras(long[] t) {
        long fin = t[2] < 0 ? System.currentTimeMillis() : t[2];
        return (fin - t[1]) / MUESTRA_MS + 1;
    }

    private static long paginaFinal(long[] t) {
        return t[0] + (muestras(t) - 1) / MUESTRAS_PAGINA;
    }

    private byte[] fat() {
        byte[] f = new byte[160];
        Arrays.fill(f, (byte) 0xFF);
        int desde = Math.max(0, trabajos.size() - 10);
        for (int n = desde; n < trabajos.size(); n++) {
            long[] t = trabajos.get(n);
            int k = (n - desde) * 16;
            f[k] = (byte) t[0];
            f[k + 1] = (byte) (t[0] >> 8);
            System.arraycopy(hmsDMY(t[1] + t[3]), 0, f, k + 2, 6);
            if (t[2] >= 0) {
                long fin = paginaFinal(t);
                f[k + 8] = (byte) fin;
                f[k + 9] = (byte) (fin >> 8);
                System.arraycopy(hmsDMY(t[2] + t[3]), 0, f, k + 10, 6);
            }
        }
        return f;
    }

    private long[] trabajoDePagina(long pag) {
        for (long[] t : trabajos) {
            if (pag >= t[0] && pag <= paginaFinal(t)) return t;
        }
        return null;
    }

    // Hora de la muestra 20 de la pagina
    private byte[] tiempoPagina(long pag) {
        long[] t = trabajoDePagina(pag);
        if (t == null) return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        long k = (pag - t[0]) * MUESTRAS_PAGINA + MUESTRAS_PAGINA - 1;
        return hmsDMY(t[1] + t[3] + k * MUESTRA_MS);
    }

    private synchronized double[] actitudEn(long ms) {
        double[] a = actitudes.get(0);
        for (double[] x : actitudes) {
            if (x[0] <= ms) a = x;
        }
        return a;
    }

    // Lectura cruda de los ejes: desfase + ganancia * (matriz^-1 * vector mecanico)
    private long[] ejes(double[] actitud) {
        double h = Math.toRadians(actitud[1]), d = Math.toRadians(actitud[2]);
        double[] mec = {Math.cos(d) * Math.cos(h), Math.cos(d) * Math.sin(h), -Math.sin(d)};
        double[] cal = inversa(matriz, mec);
        long[] r = new long[3];
        for (int i = 0; i < 3; i++) r[i] = offsets[i] + Math.round(ganancias[i] * cal[i]);
        return r;
    }

    private static double[] inversa(float[] m, double[] v) {
        double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5], g = m[6], h = m[7], i = m[8];
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        double[][] inv = {
                {(e * i - f * h) / det, (c * h - b * i) / det, (b * f - c * e) / det},
                {(f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det},
                {(d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det}};
        double[] r = new double[3];
        for (int k = 0; k < 3; k++) r[k] = inv[k][0] * v[0] + inv[k][1] * v[1] + inv[k][2] * v[2];
        return r;
    }

    private int temperatura12() {
        return (int) Math.round(0x73C + (25 - temperatura) * 9.05);
    }

    private int bateria16() {
        return (int) Math.round(bateria / 6.6 * 65536);
    }

    private byte[] muestraEnLinea() {
        long[] e = ejes(actitudEn(System.currentTimeMillis()));
        ByteBuffer bb = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) e[0]).putInt((int) e[1]).putInt((int) e[2]).putInt(temperatura12() * 16).putShort((short) bateria16());
        return bb.array();
    }

    private byte[] muestraMemoria(long absoluta) {
        long[] t = trabajoDePagina(absoluta / MUESTRAS_PAGINA);
        byte[] m = new byte[12];
        Arrays.fill(m, (byte) 0xFF);
        if (t == null || absoluta - t[0] * MUESTRAS_PAGINA >= muestras(t)) return m;
        long[] e = ejes(actitudEn(t[1] + (absoluta - t[0] * MUESTRAS_PAGINA) * MUESTRA_MS));
        for (int i = 0; i < 3; i++) {
            m[3 * i] = (byte) e[i];
            m[3 * i + 1] = (byte) (e[i] >> 8);
            m[3 * i + 2] = (byte) (e[i] >> 16);
        }
        int t12 = temperatura12(), b16 = bateria16();
        m[9] = (byte) (t12 >> 4);
        m[10] = (byte) (b16 >> 8);
        m[11] = (byte) ((b16 & 0xF0) | (t12 & 0x0F));
        return m;
    }

    private void paqueteEnVivo() {
        double[] a = actitudEn(System.currentTimeMillis());
        double h = Math.toRadians(a[1]) - hstfRel;
        while (h > Math.PI) h -= 2 * Math.PI;
        while (h < -Math.PI) h += 2 * Math.PI;
        ByteBuffer bb = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) 0x68).putFloat((float) h).putFloat((float) -Math.toRadians(a[2]));
        notificar(bb.array());
    }
}
