// Stand-in for CBC's IBigCannonBlockEntity: a big cannon part whose cell can hold a loaded block.
package rbasamoyai.createbigcannons.cannons.big_cannons;

public interface IBigCannonBlockEntity {
    BigCannonBehavior cannonBehavior();
}
