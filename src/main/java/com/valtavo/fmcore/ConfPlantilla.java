/*
 * Shows the user's squad, grouped by the four playing positions, from the server JSON held in
 * receivedData. The user can hide or show each position with an icon, remove a player after a
 * confirmation dialog, open a player search or the shop, and send the squad for confirmation once
 * each position meets its minimum count. populateList reads receivedData into SeccionesAdapter,
 * which keeps every player in listInner and copies into list only the rows whose position icon is
 * on. Each server call goes through ConnectToServerAsyncTask. Its callback clears the adapter,
 * runs actualizarDatos on the new receivedData, and then runs populateList.
 */
package com.valtavo.fmcore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;
import com.valtavo.utils.iPhoneDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfPlantilla extends CommonActivity {

    /**
     * The three arrays share index order 0..3: goalkeepers, defenders, midfielders, forwards. An
     * iconState entry of true means players of that position are listed and counted as active.
     */
    RelativeLayout[] rlIconJug = new RelativeLayout[4];
    ImageView[] ivIconJug = new ImageView[4];
    boolean[] iconState = { true, true, true, true };

    /**
     * Lets the advisor screen open at most once per activity instance, on the first onStart.
     */
    private boolean launchConsejero = true;

    // Vistas
    ImageView ivFlecha = null;
    TextView tvMensaje = null;
    TextView tvContador = null;
    TextView botBuscarJug = null;
    TextView botSiguiente = null;

    ListView lista = null;
    SeccionesAdapter adapter = null;

    // Iconos de posiciones
    private static final int[][] iconsJugad = { { R.drawable.portero3,      R.drawable.portero3_off },
                                                { R.drawable.defensa3,      R.drawable.defensa3_off },
                                                { R.drawable.medio3,        R.drawable.medio3_off },
                                                { R.drawable.delantero3,    R.drawable.delantero3_off } };

    /**
     * TextViews that show how many players each position has, in the same index order as
     * iconState.
     */
    private static final int[] jnumsId = {  R.id.plan_num_jug1,
                                            R.id.plan_num_jug2,
                                            R.id.plan_num_jug3,
                                            R.id.plan_num_jug4 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are assigned ahead of super.onCreate, so they already hold these values while the
        // parent's onCreate runs.
        currentLayout = R.layout.conf_plantilla;
        currentHelpPage = "ayuda_plantilla_conf";
        currentConsejero = new int[] {  R.string.mou_plantilla_conf__mou_con_plantilla_conf_1,
                R.string.mou_plantilla_conf__mou_con_plantilla_conf_2,
                R.string.mou_plantilla_conf__mou_con_plantilla_conf_3
        };
        super.onCreate(savedInstanceState);

        tvMensaje   = (TextView)    findViewById(R.id.conf_mensaje);
        tvContador  = (TextView)    findViewById(R.id.fic_tv_contador);
        ivFlecha    = (ImageView)   findViewById(R.id.fic_iv_flecha);
        botBuscarJug= (TextView)    findViewById(R.id.pie_bot_buscar);
        botSiguiente= (TextView)    findViewById(R.id.pie_bot_siguiente);

        ivFlecha.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The shop opens on its special tab with id 14, through MODE_ACTIVITY, after that
                // tab's URL has been requested.
                Intent intent = new Intent(context, Tienda.class);
                intent.putExtra(Tienda.PARAM_TAB, Tienda.URL_ESPECIAL);
                intent.putExtra(Tienda.PARAM_ID, 14);
                new ConnectToServerAsyncTask().execute(new Connect_Holder(Tienda.Urls[Tienda.URL_ESPECIAL], null, Connect_Holder.MODE_ACTIVITY, intent, null));
            }
        });

        botBuscarJug.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The search is posted with the filters stored statically in ConfComprar. The cost
                // value is looked up by its index stCostes in aCostesPost.
                myStartActivity(  ConfComprar.class,
                        "plantilla_conf_busc_android.php",
                        "busqueda=1&coste="     + ConfComprar.aCostesPost[ConfComprar.stCostes] +
                                "&posicion="    + ConfComprar.stPosicion +
                                "&equipo="      + ConfComprar.stEquipos +
                                "&bloqueados=1");
            }
        });

        botSiguiente.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Confirmation is sent only when checkPlantilla passes. Otherwise checkPlantilla
                // has already shown the error dialog and nothing is posted.
                if(checkPlantilla())
                {
                    new ConnectToServerAsyncTask().execute(new Connect_Holder(  "plantilla_conf_confirmar_android.php",
                                                                                null,
                                                                                Connect_Holder.MODE_ACTIVITY,
                                                                                null,
                                                                                new Runnable() { @Override public void run() {
                                                                                    // Only a response that contains "msg_fb" opens the
                                                                                    // completion screen; otherwise the user stays here.
                                                                                    // ConfCompleto takes the reply for its Facebook share.
                                                                                    if(!lastReceivedData.isNull("msg_fb")) {
                                                                                        myStartActivity(ConfCompleto.class);
                                                                                    } else {
                                                                                        lastReceivedData = null;
                                                                                    }
                                                                                    closeTransicion();
                                                                                }})
                    );
                }
            }
        });

        lista = (ListView) findViewById(R.id.lista);
        adapter = new SeccionesAdapter();
        lista.setAdapter(adapter);

        ivIconJug[0] = (ImageView) findViewById(R.id.plan_iv_juggk);
        ivIconJug[1] = (ImageView) findViewById(R.id.plan_iv_jugdf);
        ivIconJug[2] = (ImageView) findViewById(R.id.plan_iv_jugmd);
        ivIconJug[3] = (ImageView) findViewById(R.id.plan_iv_jugfw);

        rlIconJug[0] = (RelativeLayout) findViewById(R.id.plan_rl_juggk);
        rlIconJug[1] = (RelativeLayout) findViewById(R.id.plan_rl_jugdf);
        rlIconJug[2] = (RelativeLayout) findViewById(R.id.plan_rl_jugmd);
        rlIconJug[3] = (RelativeLayout) findViewById(R.id.plan_rl_jugfw);

        OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
               // The tag is the position index 0..3 that the loop below assigns to each icon
               // container.
               procesarPulsacionIcono((Integer)v.getTag());
            }
        };

        for(int i = 0; i < rlIconJug.length; i++) {
            rlIconJug[i].setTag(i);
            rlIconJug[i].setOnClickListener(ocl);
        }

        // The first fill uses the data this activity was started with. populateList needs
        // actualizarDatos to have run first.
        actualizarDatos(receivedData);
        populateList();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(launchConsejero) {
            // The flag is cleared only when the 250 ms delayed runnable runs. Later onStart calls,
            // such as after returning from another screen, then skip the advisor.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    launchConsejero = false;
                    launchMou();
                }
            }, 250);
        }
    }

    @Override
    protected void onRestart() {
        // A "jugando" session value of 1 closes this screen when the user comes back to it.
        if(Database.db.getVarSessionInt("jugando", 0) == 1) {
            myFinish();
        }
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After any child activity returns, the squad is reloaded unless "jugando" is 1, so
        // changes made elsewhere, such as purchases, show up. The callback rebuilds the adapter
        // from the fresh receivedData.
        if(Database.db.getVarSessionInt("jugando", 0) == 0) {
            new ConnectToServerAsyncTask().execute(new Connect_Holder(  "plantilla_conf_android.php",
                                                                        null,
                                                                        Connect_Holder.MODE_NORMAL + Connect_Holder.FLAG_NOSHADOW,
                                                                        null,
                                                                        true,
                                                                        new Runnable() { @Override public void run() {
                                                                            adapter.reset();
                                                                            actualizarDatos(receivedData);
                                                                            populateList();
                                                                        }})
            );
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void procesarPulsacionIcono(int idx) {
        // Flips the filter for one position. Image column 0 is the "on" icon and column 1 the
        // "off" icon. populateList then rebuilds the visible rows and the active counter.
        iconState[idx] = !iconState[idx];
        ivIconJug[idx].setImageResource(iconsJugad[idx][iconState[idx] ? 0 : 1]);
        populateList();
    }

    // ---------------------------------------------------------------------------------------------
    private boolean checkPlantilla() {
        boolean valida = true;
        // Size 5 so the server's posicion values 1..4 can index the array directly; index 0 is not
        // used. The count covers listInner, meaning all players whatever the filters.
        int[] recuento = new int[5];
        int size = adapter.getCountInner();
        for(int i = 0; i < size; i++) {
            ++recuento[adapter.getItemInner(i).posicion];
        }

        // Only the first unmet minimum is reported, checked in order: 2 goalkeepers, 5 defenders,
        // 5 midfielders, 3 forwards. Example: 2 goalkeepers and 4 defenders show only the defender
        // message and return false.
        if(recuento[1] < 2) {
            showDialog(getString(R.string.MSG_fichar__MSG_error_min_porteros));
            valida = false;
        } else if(recuento[2] < 5) {
            showDialog(getString(R.string.MSG_fichar__MSG_error_min_defensas));
            valida = false;
        } else if(recuento[3] < 5) {
            showDialog(getString(R.string.MSG_fichar__MSG_error_min_medios));
            valida = false;
        } else if(recuento[4] < 3) {
            showDialog(getString(R.string.MSG_fichar__MSG_error_min_delanteros));
            valida = false;
        }
        return valida;
    }

    // ---------------------------------------------------------------------------------------------
    void populateList() {
        final String tipos[] = new String[] {   "porteros",
                                                "defensas",
                                                "medios",
                                                "delanteros" };

        int i, pos, posY, total;

        // The counter's right-hand figure is the sum of two session limits, each 0 when unset.
        total = Database.db.getVarSessionInt("max_jug_plantilla", 0) + Database.db.getVarSessionInt("maximo_jug", 0);
        // activos counts only players of positions whose icon is on.
        int activos = 0;
        boolean contenido = false;
        JSONArray array;
        // With no receivedData, the message is shown, the list is hidden, and the counter reads "0
        // / total".
        if(receivedData != null) {
            for(i = 0; i < tipos.length; i++) {
                if(!receivedData.isNull(tipos[i])) {
                    contenido = true;
                }
            }

            TextView tvTemp;
            // The scroll position is saved before the adapter is emptied and restored after
            // refilling, so a refresh or filter toggle does not jump back to the top.
            pos  = lista.getFirstVisiblePosition();
            posY = firstRowOffset(lista);
            adapter.reset();

            if(receivedData != null) {
                for(i = 0; i < iconState.length; i++) {
                    tvTemp = (TextView) findViewById(jnumsId[i]);
                    if(!receivedData.isNull(tipos[i])) {
                        array = receivedData.optJSONArray(tipos[i]);
                        // The position label counts every player of that position, even when it is
                        // filtered out. Example: 3 goalkeepers with the goalkeeper icon off show
                        // "3" here but add 0 to activos.
                        tvTemp.setText("" + array.length());
                        // Each add call reruns the adapter's filter, so list matches iconState
                        // after every position is added.
                        adapter.add(array);
                        if(iconState[i]) {
                            activos += array.length();
                        }
                    } else {
                        tvTemp.setText("0");
                    }
                }
            } else {
                for(i = 0; i < iconState.length; i++) {
                    tvTemp = (TextView) findViewById(jnumsId[i]);
                    tvTemp.setText("0");
                }
            }
            lista.setSelectionFromTop(pos, posY);
        }
        // contenido is true when any of the four keys is present, even if its array is empty.
        tvMensaje.setVisibility(contenido ? View.GONE : View.VISIBLE);
        lista.setVisibility(contenido ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        tvContador.setText("" + activos + " / " + total);
    }

    @Override
    protected void actualizarDatos(JSONObject data) {
        super.actualizarDatos(data);
        // After the parent has handled the data, the money label is refreshed from the
        // "disponible" session value.
        tvDinero.setText(formatearDinero(Database.db.getVarSessionInt("disponible", 0)));
    }

    // ---------------------------------------------------------------------------------------------
    private class SeccionesAdapter extends BaseAdapter {

        /**
         * list holds the rows shown, filtered by iconState; listInner holds every player loaded.
         * reset clears both, while clear empties only the shown rows.
         */
        ArrayList<Holder> list = new ArrayList<Holder>();
        ArrayList<Holder> listInner = new ArrayList<Holder>();

        public void reset() {
            list.clear();
            listInner.clear();
        }
        public void clear() {
            list.clear();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public int getCountInner() {
            return listInner.size();
        }

        @Override
        public Holder getItem(int pos) {
            return list.get(pos);
        }

        public Holder getItemInner(int pos) {
            return listInner.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * One listener is shared by all row backgrounds. The view tag is the row's index in the
         * filtered list, so getItem resolves the player actually shown. Accepting the dialog posts
         * del=1 with the player id and reloads the squad from the reply.
         */
        private OnClickListener ocl = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Holder h = getItem((Integer) v.getTag());
                iPhoneDialog dlg = new iPhoneDialog(ConfPlantilla.this);
                dlg.setMessage(getString(R.string.plantilla_conf__eliminar));
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, R.string.comun__btn_aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String post = "del=1&jug=" + h.id;
                        new ConnectToServerAsyncTask().execute(new Connect_Holder( "plantilla_conf_android.php",
                                                                                    post,
                                                                                    Connect_Holder.MODE_NORMAL,
                                                                                    null,
                                                                                    new Runnable() { @Override public void run() {
                                                                                        // This is the adapter's own reset, emptying both
                                                                                        // lists before the refreshed data is loaded.
                                                                                        reset();
                                                                                        actualizarDatos(receivedData);
                                                                                        populateList();
                                                                                    }}));
                    }
                });
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.comun__btn_cancelar, (DialogInterface.OnClickListener) null);
                dlg.show();
            }
        };

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            Holder h = list.get(pos);

            ViewHolder vh;
            // Views are recycled. The click listener is attached once at inflation, while the
            // position tag is rewritten on every bind, because a recycled view can show a
            // different row.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_conf_jugador, parent, false);

                vh = new ViewHolder();
                vh.icj_ll_bg        = (LinearLayout) view.findViewById(R.id.icj_ll_bg);
                vh.icj_iv_posicion  = (ImageView)    view.findViewById(R.id.icj_iv_posicion);
                vh.icj_iv_nacion    = (ImageView)    view.findViewById(R.id.icj_iv_nacion);
                vh.icj_tv_nombre    = (TextView)     view.findViewById(R.id.icj_tv_nombre);
                vh.icj_tv_precio    = (TextView)     view.findViewById(R.id.icj_tv_precio);
                vh.icj_tv_equipo    = (TextView)     view.findViewById(R.id.icj_tv_equipo);
                vh.icj_tv_sueldo    = (TextView)     view.findViewById(R.id.icj_tv_sueldo);
                vh.icj_iv_icono     = (ImageView)    view.findViewById(R.id.icj_iv_icono);

                vh.icj_ll_bg.setOnClickListener(ocl);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            vh.icj_ll_bg.setTag(pos);
            // posicion 1..4 selects the matching row of iconsJugad; the "on" image is always used.
            vh.icj_iv_posicion.setImageResource(iconsJugad[h.posicion - 1][0]);
            // An extracom value of 0 shows the euro icon; any other value shows the non-EU icon.
            vh.icj_iv_nacion.setImageResource(h.extracom == 0 ? R.drawable.euro : R.drawable.extracomunitario);
            vh.icj_tv_nombre.setText(h.nombre);
            vh.icj_tv_equipo.setText(h.equipo);
            vh.icj_tv_precio.setText(formatearDinero(h.precio));
            vh.icj_tv_sueldo.setText(formatearDinero(h.sueldo));
            vh.icj_iv_icono.setImageResource(R.drawable.quitar);

            return view;
        }

        // -----------------------------------------------------------------------------------------
        public void add(JSONArray root) {
            // A null array adds nothing and leaves the filtered list as it was.
            if (root == null) {
                return;
            }

            JSONObject item;
            Holder h;

            // An exception stops reading the rest of the array, but items already added stay, and
            // updateList still runs.
            try {
                for(int i = 0; i < root.length(); i++) {
                    item     = (JSONObject) root.get(i);

                    h = new Holder();
                    // The opt getters give 0 or an empty string for missing keys. The shown price
                    // comes from the "clausula" field.
                    h.id        = item.optInt("id_jugador");
                    h.equipo    = item.optString("equipo_real");
                    h.nombre    = item.optString("nombre");
                    h.posicion  = (short) item.optInt("posicion");
                    h.extracom  = (short) item.optInt("extracomunitario");
                    h.precio    = item.optInt("clausula");
                    h.sueldo    = item.optInt("sueldo");
                    listInner.add(h);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            updateList();
        }

        private void updateList() {
            // Rebuilds list from listInner in load order, keeping each player whose position icon
            // (posicion - 1) is on.
            list.clear();
            Holder h;
            for(int i = 0; i < listInner.size(); i++) {
                h = listInner.get(i);
                if(iconState[h.posicion - 1]) {
                    list.add(h);
                }
            }
        }

        private class Holder {
            int    id;
            int    posicion;
            short  extracom;
            int    precio;
            int    sueldo;
            String equipo;
            String nombre;
        }

        private class ViewHolder {
            LinearLayout icj_ll_bg;
            ImageView icj_iv_posicion;
            ImageView icj_iv_nacion;
            TextView  icj_tv_nombre;
            TextView  icj_tv_precio;
            TextView  icj_tv_sueldo;
            TextView  icj_tv_equipo;
            ImageView icj_iv_icono;
        }
    }
}
