/*
 * Stand-in for the target app's draw modifier node type (key b600), the parameter of bl7.F.
 */
public interface b600 {
}
