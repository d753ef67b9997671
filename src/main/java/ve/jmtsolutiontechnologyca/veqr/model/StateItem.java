package ve.jmtsolutiontechnologyca.veqr.model;

/**
 * An entry of the StateRegistry map. No class reads or writes any member of it.
 */
public class StateItem {
}
