/*
 * Declares an empty public class with no fields or methods.
 */
package net.alrolin.openvpn;

public class ovpncli {
}
