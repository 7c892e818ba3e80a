// Stand-in for CBC's AutocannonAmmoType: which weapon a round is made for.
package rbasamoyai.createbigcannons.munitions.autocannon;

public enum AutocannonAmmoType {
    AUTOCANNON,
    MACHINE_GUN
}
