/*
 * Adds no members of its own; implementers get GameConstants through it.
 */
package rpg;

public interface GameListener extends GameConstants {
}
