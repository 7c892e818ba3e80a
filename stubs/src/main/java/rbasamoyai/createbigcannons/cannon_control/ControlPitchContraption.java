// Stand-in for CBC's ControlPitchContraption: a block entity that aims and fires a mounted cannon (a marker here).
package rbasamoyai.createbigcannons.cannon_control;

public interface ControlPitchContraption {
}
