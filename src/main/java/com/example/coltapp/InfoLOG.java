/*
 * Shows one recorded Registro: its name, start date, operator, marker count and, when present,
 * latitude;longitude. The options menu offers three actions. Delete and continue each ask for
 * confirmation, post a fragment result under "requestKey" with a "Salida" entry and pop the back
 * stack. Share writes a fixed-width text report into the app's files directory, renders it into a
 * PDF and offers that PDF to other apps through a chooser. REG must be assigned before the view is
 * created. After the framework recreates the fragment, REG comes back from the saved bundle, with
 * Date2Long called before saving and Long2Date after restoring.
 */
package com.example.coltapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class InfoLOG extends Fragment {

    /**
     * Assigned by whoever creates the fragment; onCreateView reads it without a null check.
     */
    Registro REG;
    /**
     * Sent as "Key" in the delete result. It comes from the constructor, or from REG.Nombre after
     * a restore.
     */
    String Nombre;
    String Fecha;
    PasoaPaso PaP;

    private Menu menu_2;
    private View btnVer;

    /**
     * Never invoked here; it only gates the results. Without a listener set, the delete and
     * continue confirmations post nothing and leave the screen open.
     */
    private com.example.coltapp.OnFragmentResultListener callback;
    public void setOnFragmentResultListener(com.example.coltapp.OnFragmentResultListener listener) {
        this.callback = listener;
    }

    TextView TNombre;
    TextView TFecha;
    TextView TMarcadores;
    TextView Toperador;
    TextView TLATLONG;
    TextView TUbi;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_log, container, false);

        TNombre = view.findViewById(R.id.textView18);
        TFecha = view.findViewById(R.id.textView20);
        TMarcadores = view.findViewById(R.id.textView22);
        btnVer = view.findViewById(R.id.button3);
        Toperador = view.findViewById(R.id.textView26);
        TUbi = view.findViewById(R.id.textView27);
        TLATLONG = view.findViewById(R.id.textView28);

        TNombre.setText(REG.Nombre);
        TFecha.setText(REG.GetFechaInicio());
        Toperador.setText(REG.Operador);
        TMarcadores.setText(String.format("%d",REG.Marcadores.size()));
        // Without a location, both the label and the value are hidden with INVISIBLE, which keeps
        // their space in the layout.
        if (REG.ubicacion) {
            TLATLONG.setText(String.format(REG.Latitud+";"+REG.Longitud));
        } else {
            TLATLONG.setVisibility(View.INVISIBLE);
            TUbi.setVisibility(View.INVISIBLE);
        }


        // VER SIN BOTON FLOTANTE LISTA DE MARCADORES
        btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            TAGlista listaTags = new TAGlista();

            listaTags.Marcadores = REG.Marcadores;

            getFragmentManager().beginTransaction()
                    .replace(R.id.fragg,listaTags,"terminal")
                    .addToBackStack(null)
                    .commit();

            }
        });
        return view;

    } // on Create View -----------------------------------------------------------------
    /**
     * Does not set REG; the caller has to assign it before the fragment is shown.
     */
    public InfoLOG(String nombre, String fecha) {
        this.Nombre = nombre;
        this.Fecha = fecha;

    }

    // Para el framework, tras la muerte del proceso: el registro vuelve del estado guardado
    public InfoLOG() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Because the instance is retained, a REG set by the caller survives rotation. REG is null
        // only when the framework rebuilt the fragment with the no-argument constructor, and then
        // it is read back from the saved bundle.
        setRetainInstance(true);          // Para que no se destruya al rotar
        if (REG == null) {
            REG = (Registro) savedInstanceState.getSerializable("registro");
            // Counterpart of the Date2Long call in onSaveInstanceState, made after deserializing.
            REG.Long2Date();
            Nombre = REG.Nombre;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must run before putSerializable so that the saved form holds what Long2Date expects on
        // restore.
        REG.Date2Long();
        outState.putSerializable("registro", REG);
    }

    // MENU de la Barra: Borrar - Compartir - Seguir
    //---------------------------------------------------
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_infolog, menu);
        // Keeps a reference to the inflated menu in menu_2.
        menu_2 = menu;

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        // VUELVE A LA LISTA AHORA SI ACEPTA EL BORRADO
        if (id == R.id.infolog_borrar) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmacion);
            builder.setMessage(R.string.desea_borrar_el_registro);
            // Cannot be dismissed by tapping outside; only the two buttons close it.
            builder.setCancelable(false);
            // Borrar. Salgo pero seteo el FragmentResult
            builder.setPositiveButton(R.string.borrar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {//SEGURO BORRAR

                    Bundle result = new Bundle();
                    // The listener for "requestKey" tells the actions apart by "Salida": "Borrar"
                    // comes with the record name under "Key", and "Seguir" comes with the whole
                    // record under "registro".
                    result.putString("Salida","Borrar");
                    result.putString("Key",Nombre);
                    if (callback != null) {
                        getParentFragmentManager().setFragmentResult("requestKey", result);
                        getParentFragmentManager().popBackStack();
                    }
                }
            });

            builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return true;

            // COMPARTIR
        }
     else if (id == R.id.infolog_share) {

            // The application context is used, which is why shareFile later starts the chooser
            // with FLAG_ACTIVITY_NEW_TASK.
            shareFile(getActivity().getApplicationContext(),REG.Nombre +".txt");
            return true;
        } else if (id == R.id.infolog_seguir) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.confirmacion);
            builder.setMessage(R.string.desea_continuar_el_registro);
            builder.setCancelable(false);

            // Seguir
            builder.setPositiveButton(R.string.seguir, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {//SEGUIR
                    Bundle result = new Bundle();
                    result.putString("Salida","Seguir");
                    // Sends REG as it stands, without the Date2Long step that onSaveInstanceState
                    // performs before serializing.
                    result.putSerializable("registro",REG);
                    if (callback != null) {
                        getParentFragmentManager().setFragmentResult("requestKey", result);
                        getParentFragmentManager().popBackStack();
                    }
                }
            });

            builder.setNegativeButton(R.string.opcioncancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rewrites the text file on every share, because FileWriter without the append flag truncates
     * it. On a write error it shows a toast and stops before any PDF is made.
     */
    private void shareFile(Context context, String Nombre) {
        File file = new File(context.getFilesDir(), Nombre);

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Guardar los datos en el archivo

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(getString(R.string.registro_de_orientador));
            writer.write("COLT App"+ getString(R.string.version)+"\n\n");
            writer.write(getString(R.string.nombre)+  REG.Nombre + "\n");
            // The operator line is written only when the operator text is non-empty, and the
            // location line only when ubicacion is set.
            if (!REG.Operador.isEmpty()) {
                writer.write(getString(R.string.operador)+  REG.Operador + "\n");
            }
            if (REG.ubicacion) {writer.write(getString(R.string.ubicacion) + REG.Latitud +";"+ REG.Longitud + "\n");}

            writer.write(getString(R.string.fecha_inicio) + REG.FechaInicio + "\n");
            writer.write(getString(R.string.orientaciones) + REG.Marcadores.size() + "\n\n");

            // Each marker row has fixed-width columns: a 1-based index padded to 12, the tag time,
            // the depth padded to 14 with 2 decimals, the serial number padded to 8, then the
            // status-specific columns.
            if (REG.Marcadores.size() > 0) {
                writer.write(getString(R.string.canales));
                writer.write(getString(R.string.unidades));
                int cont = 1;
                for (Marcador marcador : REG.Marcadores) {

                    // For example, the first row starts with "1" followed by 11 spaces.
                    writer.write(String.format("%-12d",cont));

                    writer.write(sdf1.format((marcador.TiempoTag)));
                    writer.write(String.format("   %-14.2f",marcador.Profundidad));
                    writer.write(String.format("%-8d",marcador.COLTsn));

                    switch (marcador.Estado) {
                        case OK:
                            writer.write(String.format("%-13.2f",marcador.Devi));
                            writer.write(String.format("%-13.2f",marcador.Temperatura));
                            writer.write(String.format("%-8.1f",marcador.QC));
                            writer.write(getString(R.string.orientado));
                            break;
                        case INVALIDO:
                            // The dash string is 13 + 13 + 8 characters wide, matching the %-13,
                            // %-13 and %-8 widths of the OK case, so the status label lines up in
                            // every row.
                            writer.write("-            -            -       " + getString(R.string.invalido));
                            break;
                        case ESPERA:
                            writer.write("-            -            -       " + getString(R.string.no_recuperado));
                            break;
                        case SALTADO:
                            writer.write("-            -            -       " + getString(R.string.saltado));
                            break;
                    }

                    writer.write("\n");
                    cont+=1;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.fallo, Toast.LENGTH_SHORT).show();
            return;
        }

        // Conversión a pdf
        String NombrePdf = Nombre.replace(".txt",".pdf");
        // Returns null on failure, which is reported like a failed text report.
        File pdfFile = convertTxtToPdf(context, file, NombrePdf);
        if (pdfFile == null) {
            Toast.makeText(context, R.string.fallo, Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority, package name plus ".provider", must match a FileProvider configured for
        // the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", pdfFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without having its own access to the files
        // directory.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.compartir_archivo));
        // Needed because the chooser is started from a non-activity context.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chooserIntent);

    }

    // Convertir texto en pdf
    public File convertTxtToPdf(Context context, File txtFile, String Nombre) {
        try {
            PdfDocument pdfDocument = new PdfDocument();
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(842, 595, 1).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            paint.setTextSize(12);

            paint.setTypeface(Typeface.MONOSPACE);


            // Lee el txt
            BufferedReader reader = new BufferedReader(new FileReader(txtFile));
            String line;
            int x = 10;
            int y = 25;

            while ((line = reader.readLine()) != null) {
                canvas.drawText(line, x, y, paint);
                // y is an int, so the compound assignment truncates the float line height on each
                // line.
                y += paint.descent() - paint.ascent();

                // Starts a new page when y goes past 575, which is 595 - 20, and resets y to the
                // top offset of 25.
                if (y > pageInfo.getPageHeight() - 20) {
                    pdfDocument.finishPage(page);
                    page = pdfDocument.startPage(pageInfo);
                    canvas = page.getCanvas();
                    y = 25;
                }
            }
            reader.close();

            // Finishes the page that is still open, so the PDF always has at least one page, even
            // for an empty text file.
            pdfDocument.finishPage(page);


            // Written next to the text report, replacing any earlier PDF with the same name.
            File pdfFile = new File(context.getFilesDir(), Nombre);
            FileOutputStream outputStream = new FileOutputStream(pdfFile);
            pdfDocument.writeTo(outputStream);


            pdfDocument.close();
            outputStream.close();

            return pdfFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
