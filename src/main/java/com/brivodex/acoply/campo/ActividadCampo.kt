package com.brivodex.acoply.campo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivodex.acoply.campo.sync.ExportarNoEntregadas
import com.brivodex.acoply.campo.ui.AppCampo
import com.brivodex.acoply.campo.ui.TemaAcoply

class ActividadCampo : ComponentActivity() {

    private val vm: CampoViewModel by viewModels {
        viewModelFactory {
            initializer { (application as AcoplyCampoApp).let { CampoViewModel(it, it.contenedor) } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the saved state is present and the link was
        // already handled.
        if (savedInstanceState == null) atenderEnlace(intent)

        setContent {
            TemaAcoply {
                AppCampo(vm, { url -> PestanaWeb.abrir(this@ActividadCampo, url) })
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Se limpian los vencidos al volver a la vista; un fallo al limpiar
        // no tira la actividad
        runCatching { ExportarNoEntregadas.limpiarVencidos(this) }
    }

    override fun onStop() {
        super.onStop()
        // Also on leaving the view, where a failed cleanup is likewise ignored.
        runCatching { ExportarNoEntregadas.limpiarVencidos(this) }
    }

    // Cada vuelta al frente consulta la versión, si toca
    override fun onResume() {
        super.onResume()
        vm.consultarVersionSiToca()
    }

    /**
     * Links delivered to the running instance arrive here and are handled without the saved-state
     * check.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        atenderEnlace(intent)
    }

    // El enlace del SSO se avisa al VM y se limpia el intent: un giro de
    // pantalla posterior no relanza el consumo del mismo enlace
    private fun atenderEnlace(i: Intent?) {
        if (i == null || i.action != Intent.ACTION_VIEW) return
        // Lanzado desde el historial: el enlace ya se atendió
        if ((i.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        // A VIEW intent without data returns here and keeps the current intent.
        val data = i.data ?: return
        val patron = Uri.parse("https://app.cosecha.example/movil/sso")
        // Scheme, host and path must match exactly; the query and fragment may vary, and the whole
        // URI goes to the VM.
        if (data.scheme == patron.scheme && data.host == patron.host && data.path == patron.path) {
            vm.regresoSso(data.toString())
        }
        // El intent viejo ya se atendió; la rotación no lo vuelve a pedir
        setIntent(Intent(this, ActividadCampo::class.java))
    }

}
