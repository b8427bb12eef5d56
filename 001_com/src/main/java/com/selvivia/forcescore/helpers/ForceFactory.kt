package com.selvivia.forcescore.helpers

import com.selvivia.bsparse.vo.ForceEntryVO
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.bsparse.vo.catalogues.CatalogueVO
import com.selvivia.bsparse.vo.rosters.RosterVO
import com.selvivia.forcescore.utils.ForceEntryConstructor
import com.selvivia.forcescore.utils.RosterEditingResourcesInterface
import com.selvivia.forcescore.utils.UUIDGenerator

/**
 * Centralized factory for creating and managing Force instances.
 */
object ForceFactory {
	
	/**
	 * Create a force from a ForceEntry with all resources.
	 */
	fun createForceWithResources(
		forceEntry: ForceEntryVO,
		resources: RosterEditingResourcesInterface,
		catalogue: CatalogueVO,
		roster: RosterVO? = null
	): ForceVO {
		return ForceEntryConstructor.construct(forceEntry, resources, catalogue, roster)
	}
	
	/**
	 * Auto-create nested child forces that are not hidden and have a static min constraint >= 1.
	 * Returns a list of auto-created child forces.
	 */
	fun autoCreateNestedChildForces(
		parentForce: ForceVO,
		parentForceEntry: ForceEntryVO,
		resources: RosterEditingResourcesInterface,
		catalogue: CatalogueVO,
		roster: RosterVO?,
		visitedForceEntryIds: MutableSet<String> = mutableSetOf(parentForceEntry.id)
	): List<ForceVO> {
		val autoCreatedChildren = mutableListOf<ForceVO>()
		
		// A null forceEntries list yields no children. The visited set is shared by siblings and
		// descendants, so each entry id is created at most once in the whole tree. Skipped entries
		// are not marked visited.
		parentForceEntry.forceEntries?.forEach { nestedForceEntry ->
			// Skip if already visited (prevent infinite loops)
			if (nestedForceEntry.id in visitedForceEntryIds) {
				return@forEach
			}
			
			// Check if this force entry should be auto-created:
			// 1. It is not hidden="true"
			// 2. It has a static min constraint >= 1
			val isHidden = nestedForceEntry.hidden == "true"
			// The value is parsed as a double and truncated, so "1.5" counts, "0.9" does not, and
			// unparseable text counts as 0.
			val hasStaticMinConstraint = nestedForceEntry.constraints
				?.any { it.type == "min" && (it.value.toDoubleOrNull()?.toInt() ?: 0) >= 1 } ?: false
			
			if (!isHidden && hasStaticMinConstraint) {
				// Mark as visited to prevent infinite loops
				visitedForceEntryIds.add(nestedForceEntry.id)
				
				// Auto-create this child force
				val childForce = createForceWithResources(
					nestedForceEntry,
					resources,
					catalogue,
					roster
				)
				
				// Add to parent's forces
				val updatedForces = parentForce.forces ?: arrayListOf()
				// Appends into the parent's existing list in place, or assigns a new list when
				// forces was null.
				updatedForces.add(childForce)
				parentForce.forces = updatedForces
				autoCreatedChildren.add(childForce)
				
				// Recursively auto-create nested children of the child
				val nestedAutoCreated = autoCreateNestedChildForces(
					childForce,
					nestedForceEntry,
					resources,
					catalogue,
					roster,
					visitedForceEntryIds
				)
				// Depth-first order: each child is followed by its own auto-created descendants.
				autoCreatedChildren.addAll(nestedAutoCreated)
			}
		}
		
		return autoCreatedChildren
	}
	
	/**
	 * Create a minimal force without resources.
	 */
	fun createMinimalForce(
		name: String,
		catalogueName: String,
		idGenerator: () -> String = { UUIDGenerator.generateId() }
	): ForceVO {
		// entryId and catalogue fields stay empty, and validateForce does not reject that.
		return ForceVO(
			id = idGenerator(),
			name = name,
			entryId = "",
			catalogueId = "",
			catalogueRevision = "",
			catalogueName = catalogueName,
			selections = null,
			rules = null,
			categories = null,
			publications = null,
			forces = null
		)
	}
	
	/**
	 * Update an existing force with new catalogue information.
	 */
	fun updateForceWithCatalogue(
		force: ForceVO,
		catalogueId: String,
		catalogueRevision: String
	): ForceVO {
		// Mutates and returns the same instance; callers holding the original see the change.
		return force.apply {
			this.catalogueId = catalogueId
			this.catalogueRevision = catalogueRevision
		}
	}
	
	/**
	 * Validate force data.
	 * Returns the first validation error, or null if valid.
	 */
	fun validateForce(force: ForceVO): String? {
		// Checks run in this order, so a blank name is reported before a missing catalogue or id.
		return when {
			force.name.isBlank() -> "Force name cannot be empty"
			force.catalogueName.isBlank() -> "Force must have a catalogue"
			force.id.isNullOrBlank() -> "Force must have an ID"
			else -> null
		}
	}
	
	/**
	 * Duplicate a force with a new ID and copies of its lists.
	 */
	fun duplicateForce(
		force: ForceVO,
		newName: String? = null,
		idGenerator: () -> String = { UUIDGenerator.generateId() }
	): ForceVO {
		// Shallow copy: the lists are new, but selections and nested forces are shared, and nested
		// forces keep their ids.
		return ForceVO(
			id = idGenerator(),
			name = newName ?: "${force.name} (Copy)",
			entryId = force.entryId,
			catalogueId = force.catalogueId,
			catalogueRevision = force.catalogueRevision,
			catalogueName = force.catalogueName,
			selections = force.selections?.let { ArrayList(it) },
			rules = force.rules?.let { ArrayList(it) },
			categories = force.categories?.let { ArrayList(it) },
			publications = force.publications?.let { ArrayList(it) },
			forces = force.forces?.let { ArrayList(it) }
		)
	}
}
