package unnamed;

/** Serviço cuja inicialização estática a MainActivity adianta em segundo plano. */
public final class PreloadedService {
}
