/*
 * Declares an empty package-private abstract class with no members.
 */
package com.selrevan.project.autobahn;

abstract class Doxygen {

}
