/*
 * Player purchase screen for squad setup: it lists players sent by the server and lets the user
 * filter them by position, team and cost and buy one. Filter options arrive as JSON arrays in
 * actualizarDatos, which turns them into label arrays and gives each filter a block of
 * context-menu item ids. The three filter buttons open a context menu built from the matching
 * array, and onContextItemSelected maps the chosen id back to an index. Selected indices live in
 * static fields that outlive the activity and are sent with each search and purchase request.
 * Those requests' callbacks refresh filters and list through actualizarDatos and populateList.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfComprar extends CommonActivity {

    /**
     * Selected filter indices, shared across instances. Position starts at index 1, while team and
     * cost start at 0. Index 0 of each filter is drawn in white and any other index in yellow.
     */
    public static int stPosicion = 1;
    public static int stEquipos = 0;
    public static int stCostes = 0;

    /**
     * Indexed directly by a player's posicion value, so valid values are 0 to 4; 0 and 1 share the
     * goalkeeper icon.
     */
    private static final int iconsJugad[] = { R.drawable.portero3, // colores -
                                                                  // portero
            R.drawable.portero3, // colores - portero
            R.drawable.defensa3, // colores - defensa
            R.drawable.medio3, // colores - mediocentro
            R.drawable.delantero3 // colores - delantero
    };
    /**
     * Menu labels for the cost filter, built from the server's cost limits in actualizarDatos.
     */
    private String[] aCostes;
    /**
     * Cost values sent to the server in step with aCostes; index 0 is always "0". Static like
     * the filters, so ConfPlantilla sends the kept cost filter's value.
     */
    static String[] aCostesPost = { "0" };
    private String[] aEquipos;
    private String[] aPosiciones;

    /**
     * First context-menu item id of each filter. The ids run on consecutively across the three
     * filters, one per option.
     */
    private int basePosicion = 0;
    private int baseEquipo = 0;
    private int baseCoste = 0;

    ImageView ivFlecha = null;
    TextView tvEquipo = null;
    TextView tvPosicion = null;
    TextView tvCoste = null;
    
    TextView botEquipo = null;
    TextView botPosicion = null;
    TextView botCoste = null;
    
    /**
     * Last player array received; it is kept across replies that carry no cost data.
     */
    JSONArray jugadores = null;
    
    ListView lista = null;
    SeccionesAdapter adapter = null;

    // --------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        currentLayout = R.layout.conf_comprar;
        currentHelpPage = "ayuda_plantilla_conf2";
        currentConsejero = null;

        super.onCreate(savedInstanceState);

        tvPosicion = (TextView) findViewById(R.id.cpts_tv_posicion);
        tvEquipo = (TextView) findViewById(R.id.cpts_tv_equipo);
        tvCoste = (TextView) findViewById(R.id.cpts_tv_coste);

        ivFlecha = (ImageView) findViewById(R.id.fic_iv_flecha);
        
        botEquipo = (TextView) findViewById(R.id.cpts_bot_equipo);
        botPosicion = (TextView) findViewById(R.id.cpts_bot_posicion);
        botCoste = (TextView) findViewById(R.id.cpts_bot_coste);
        
        
        // Registering, opening and unregistering in one tap shows the filter menu on a plain click
        // and leaves no long-press menu attached to the button.
        View.OnClickListener ocl = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
            }
        };
        
        botPosicion.setOnClickListener(ocl);
        botEquipo.setOnClickListener(ocl);
        botCoste.setOnClickListener(ocl);
        
        // The tags tell onCreateContextMenu which array to offer: 1 for positions, 2 for teams, 3
        // for costs.
        botPosicion.setTag(1);
        botEquipo.setTag(2);
        botCoste.setTag(3);
        
        lista = (ListView) findViewById(R.id.lista);
        adapter = new SeccionesAdapter();
        lista.setAdapter(adapter);
        
        actualizarDatos(receivedData);
        populateList();
    }// onCreate

    /**
     * Se encarga de capturar la vuelta de las actividades, de momento simplemente se utiliza para controlar cuándo se ha cerrado jugando
     */
    //--------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the session marks the user as playing when any started activity returns, this screen
        // closes too.
        super.onActivityResult(requestCode, resultCode, data);
        if(Database.db.getVarSessionInt("jugando", 0) == 1) {
            myFinish();
        }// if jugando
    }// onActivityResult

    
    //--------------------------------------------------------------------------------
    void populateList() {
        // The list is rebuilt from scratch on each call.
        adapter.clear();

        if (receivedData != null) {
            // Players are read only when the reply also carries a costes entry. Otherwise the
            // previous jugadores array is shown again, and the list stays empty if none was ever
            // received.
            if (!receivedData.isNull("costes"))
                jugadores = receivedData.optJSONArray("jugadores");
        }

        if (jugadores != null)
            adapter.add(jugadores);

        adapter.notifyDataSetChanged();
    }//populateList
    
    @Override
    protected void actualizarDatos(JSONObject data) {
        if (data != null) {
            JSONArray array;

            // Posiciones
            array = data.optJSONArray("posiciones");
            if (array != null) {
                aPosiciones = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    aPosiciones[i] = array.optString(i);

                }

                // Position ids start at 2000, and the team and cost blocks follow them, so
                // positions must be parsed before teams and teams before costs. With 5 positions
                // and 20 teams, positions use 2000-2004, teams 2005-2024 and costs 2025 onward.
                basePosicion = 2000;
                // The label is set only when the stored index fits the new array; otherwise the
                // view keeps its earlier text.
                if(stPosicion < aPosiciones.length)
                    tvPosicion.setText(aPosiciones[stPosicion]);
                tvPosicion.setTextColor(stPosicion == 0 ? Color.WHITE : Color.YELLOW);
            }

            // Equipos
            array = data.optJSONArray("equipos");
            if (array != null) {
                aEquipos = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    aEquipos[i] = array.optString(i);
                }

                baseEquipo = basePosicion + aPosiciones.length;
                if(stEquipos < aEquipos.length)
                    tvEquipo.setText(aEquipos[stEquipos]);
                tvEquipo.setTextColor(stEquipos == 0 ? Color.WHITE : Color.YELLOW);
            }

            // Costes
            array = data.optJSONArray("costes");
            if (array != null) {
                aCostes = new String[array.length()];
                aCostesPost = new String[array.length()];

                // Each label shows a range from one above the previous limit up to the current
                // one. For limits [x, 500000, 1000000], index 1 reads "1 < 500000" and index 2
                // reads "500001 < 1000000", each followed by the comun__m_euro string, while
                // aCostesPost keeps the bare limits.
                String ini = "1";
                for (int i = 0; i < array.length(); i++) {
                    if (i != 0) {
                        if (i > 1)
                            ini = (array.optInt(i-1) + 1) + "";

                        aCostesPost[i] = array.optString(i);
                        aCostes[i] = ini + " < " + aCostesPost[i] + " "
                                + getString(R.string.comun__m_euro);

                    } else {
                        // Index 0 uses the server's own text as its label and posts 0.
                        aCostes[i] = array.optString(i);
                        aCostesPost[i] = "0";
                    }
                }

                baseCoste = baseEquipo + aEquipos.length;
                if(stCostes < aCostes.length)
                    tvCoste.setText(aCostes[stCostes]);
                tvCoste.setTextColor(stCostes == 0 ? Color.WHITE : Color.YELLOW);
            }
        }
        
        super.actualizarDatos(data);
        
        // Runs after the superclass update and shows the session's disponible value, or 0 when it
        // is absent.
        tvDinero.setText(formatearDinero(Database.db
                .getVarSessionInt("disponible", 0)));
    }//actualizarDatos
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        String[] opciones = null;
        int baseIdx = 0;
        
        // The tag set in onCreate picks the array; an unknown tag leaves opciones null, so no
        // items are added.
        switch((Integer) v.getTag()) {
            case 1:
                opciones = aPosiciones;
                baseIdx = basePosicion;
                break;
            case 2:
                opciones = aEquipos;
                baseIdx = baseEquipo;
                break;
            case 3:
                opciones = aCostes;
                baseIdx = baseCoste;
                break;
                
        }//switch v.getTag()
        
        if(opciones != null) {
            // Each item id is the filter's base plus the option index, and its order equals that
            // index, so the menu order matches the array.
            for(int i = 0; i < opciones.length; i++)
                menu.add(0, baseIdx + i, i, opciones[i]);
        }
        
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }//onCreateContextMenu
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean hecho = false;
        int id = item.getItemId();
        
        // Ranges are checked against the three bases: with positions at 2000 and teams at 2005, id
        // 2007 sets stEquipos to 2. Any id at or above baseCoste counts as a cost choice.
        if(id >= basePosicion && id < baseEquipo) {
            stPosicion = id - basePosicion;
            hecho = true;
        }
            
        if (id >= baseEquipo && id < baseCoste) {
            stEquipos = id - baseEquipo;
            hecho = true;
        }
        
        if (id >= baseCoste) {
            stCostes = id - baseCoste;
            hecho = true;
        }

        // Any choice resends all three filters. Cost goes as its limit from aCostesPost, while
        // position and team go as indices. The callback re-parses filters, rebuilds the list and
        // closes the transition.
        if (hecho) {
            new ConnectToServerAsyncTask()
                    .execute(new Connect_Holder(
                            "plantilla_conf_busc_android.php",
                            "busqueda=1&coste=" + aCostesPost[stCostes]
                                    + "&posicion=" + stPosicion + "&equipo="
                                    + stEquipos + "&bloqueados=1", Connect_Holder.MODE_NORMAL, null,
                            new Runnable() {

                                @Override
                                public void run() {
                                    actualizarDatos(receivedData);
                                    populateList();
                                    closeTransicion();
                                }
                            }));

            return true;
        } else
            return super.onContextItemSelected(item);
        
    }//onContextItemSelected
    
    //--------------------------------------------------------------------------------
    private class SeccionesAdapter extends BaseAdapter {
        ArrayList<Holder> list = new ArrayList<Holder>();

        public void clear() {
            list.clear();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        //--------------------------------------------------------------------------------
        public void delete(int pos) {
            // Out-of-range positions are ignored. After a removal, later holders' pos fields shift
            // down by one, so pos keeps matching the list index.
            if (pos < list.size()) {
                list.remove(pos);
                for (int i = pos; i < list.size(); i++) {
                    list.get(i).pos--;
                }

                notifyDataSetChanged();
            }
        }// delete

        @Override
        public Holder getItem(int pos) {
            return list.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            Holder h = list.get(pos);
            ViewHolder vh;

            // Rows are recycled: a new row inflates the layout and caches its views in a
            // ViewHolder, while a reused row takes them from its tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater
                        .inflate(R.layout.item_conf_jugador, parent, false);
                vh = new ViewHolder();

                vh.icj_ll_bg = (LinearLayout) view.findViewById(R.id.icj_ll_bg);
                vh.icj_iv_posicion = (ImageView) view
                        .findViewById(R.id.icj_iv_posicion);
                vh.icj_iv_nacion = (ImageView) view
                        .findViewById(R.id.icj_iv_nacion);
                vh.icj_tv_nombre = (TextView) view
                        .findViewById(R.id.icj_tv_nombre);
                vh.icj_tv_precio = (TextView) view
                        .findViewById(R.id.icj_tv_precio);
                vh.icj_tv_equipo = (TextView) view
                        .findViewById(R.id.icj_tv_equipo);
                vh.icj_tv_sueldo = (TextView) view
                        .findViewById(R.id.icj_tv_sueldo);
                vh.icj_iv_icono = (ImageView) view
                        .findViewById(R.id.icj_iv_icono);

                vh.icj_ll_bg.setOnClickListener(ocl);

                view.setTag(vh);
            } else
                vh = (ViewHolder) view.getTag();

            // Set on every bind, because a recycled row's button must point at the holder it now
            // shows.
            vh.icj_ll_bg.setTag(h); // Cargar la información para el botón
                                    // actual
            vh.icj_iv_posicion.setImageResource(iconsJugad[h.posicion]);
            // An extracom value of 0 shows the euro icon; any other value shows the
            // extracomunitario icon.
            vh.icj_iv_nacion
                    .setImageResource(h.extracom == 0 ? R.drawable.euro
                            : R.drawable.extracomunitario);
            vh.icj_tv_nombre.setText(h.nombre);
            vh.icj_tv_equipo.setText(h.equipo);
            vh.icj_tv_precio.setText(formatearDinero(h.precio));
            vh.icj_tv_sueldo.setText(formatearDinero(h.sueldo));
            vh.icj_iv_icono.setImageResource(R.drawable.comprar);

            return view;
        }// getView

        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder comes from the row's tag. Confirming posts a hire request with the
                // player's id and the current filters, so the reply carries the refreshed list
                // under the same filters.
                final Holder h = (Holder) v.getTag();
                String msg = getString(R.string.plantilla_conf__agregar_a)
                        .replace("$$$", h.nombre);

                // Construimos el diálogo a partir del string
                iPhoneDialog dlg = new iPhoneDialog(
                        ConfComprar.this);
                dlg.setMessage(msg);
                dlg.setButton(DialogInterface.BUTTON_POSITIVE,
                        R.string.comun__btn_aceptar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String post = "contratar=1&id_jugador=" + h.id + "&equipo=" + stEquipos + "&coste="
                                        + aCostesPost[stCostes] + "&posicion=" + stPosicion + "&bloqueados=1";
                        		new ConnectToServerAsyncTask().execute(
                        				new Connect_Holder("plantilla_conf_contratar_android.php", 
                        						post, Connect_Holder.MODE_NORMAL, null, new Runnable() {
                        					
                        					@Override
                        					public void run() {
                        						actualizarDatos(receivedData);
                        						populateList();
                        					}
                        				})
                        		);
                            }
                        }// onClick
                );// dlg.setButton

                // Cancel has no listener.
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE,
                        R.string.comun__btn_cancelar, null);

                dlg.show();
            }// onClick
        };// OnClickListener ocl

        //--------------------------------------------------------------------------------
        public void add(JSONArray root) {
            if (root != null) {

                try {
                    // pos continues from the current size, so appended holders keep pos equal to
                    // their index. A non-object element throws and stops the loop, and holders
                    // added before it stay in the list.
                    for (int j = 0, pos = list.size(); j < root.length(); j++, pos++) {
                        JSONObject item = (JSONObject) root.get(j);
                        Holder h = new Holder();

                        h.pos = pos; // Posición (en el adapter)
                        h.id = item.optInt("id"); // identificador interno
                        h.equipo = item.optString("equipo_real"); // Equipo Real
                                                                  // + Icono
                        h.nombre = item.optString("nombre"); // Nombre
                        // posicion and extracom are narrowed to short. Missing numeric keys read
                        // as 0 and missing strings as empty.
                        h.posicion = (short) item.optInt("posicion"); // Posición
                        h.extracom = (short) item.optInt("extracomunitario"); // Extracom
                        h.precio = item.optInt("clausula"); // Precio
                        h.sueldo = item.optInt("sueldo"); // Sueldo

                        list.add(h);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }// add

        //--------------------------------------------------------------------------------
        private class Holder {
            /**
             * pos mirrors the holder's index in list; id is what the hire request sends as
             * id_jugador, and precio holds the clausula value.
             */
            int pos;
            String equipo;
            int id;
            String nombre;
            int posicion;
            int precio;
            int sueldo;
            short extracom;
        }// class Holder

        //--------------------------------------------------------------------------------
        private class ViewHolder {
            LinearLayout icj_ll_bg;
            ImageView icj_iv_posicion;
            ImageView icj_iv_nacion;
            TextView icj_tv_nombre;
            TextView icj_tv_precio;
            TextView icj_tv_equipo;
            TextView icj_tv_sueldo;
            ImageView icj_iv_icono;
        }// class ViewHolder

    }// class SeccionesAdapter

}// class ConfComprar
