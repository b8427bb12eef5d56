package com.selvivia.forcescore.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.W40k11eDeploymentMapView
import com.selvivia.forcescore.compose.W40k11eMissionInfoDialog
import com.selvivia.forcesmodels.missions.PrimaryMissionData
import com.selvivia.forcesmodels.missions.W40k11eMatrix
import com.selvivia.forcesmodels.missions.W40k11eMissionAdapter
import com.selvivia.forcesmodels.viewmodels.W40k11eMissionsViewModel

/** The jobs of "Reference" that stand on the game-system models: C3. */
fun referenceJobs(app: DesktopApp): List<DesktopJob> = listOf(
    DesktopJob("Missions and deployments (11th edition)") { W40k11eMissionsJob(remember { W40k11eMissionsViewModel().also { it.loadData() } }) },
)

/** C3: the mission pack's primary missions, each opening its rules dialog, and the deployment maps. */
@Composable
fun W40k11eMissionsJob(vm: W40k11eMissionsViewModel) {
    val missions by vm.missions.collectAsState()
    val error by vm.errorMessage.collectAsState()
    var open by remember { mutableStateOf<PrimaryMissionData?>(null) }
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        error?.let { Text(it) }
        vm.missionPackName.collectAsState().value?.let { Text(it) }
        missions?.let(W40k11eMissionAdapter::toPrimaryMissions)?.forEach { mission ->
            Text(mission.name, Modifier.clickable { open = mission }.padding(vertical = 4.dp))
        }
        W40k11eMatrix.deploymentPatterns.forEach { pattern ->
            Text(pattern.name, Modifier.padding(top = 12.dp))
            W40k11eDeploymentMapView(pattern, Modifier.width(480.dp))
        }
    }
    open?.let { W40k11eMissionInfoDialog(it) { open = null } }
}
